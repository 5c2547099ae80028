package dev.escpos.transport.bt

import android.Manifest

/**
 * Permission helpers for Bluetooth on Android.
 *
 * **Android 12+ (API 31+):** apps must request the new permissions at runtime:
 * - [android.Manifest.permission.BLUETOOTH_SCAN] — to discover nearby devices
 * - [android.Manifest.permission.BLUETOOTH_CONNECT] — to read paired devices and connect
 */
public object BluetoothPermissions {
    /** Array of permissions to request on Android 12+ (API 31+). */
    public val ANDROID_12_PLUS: Array<String> = arrayOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
    )
}
