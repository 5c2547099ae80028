package dev.escpos.transport.bt

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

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

/** True below Android 12 (API 31), else whether `BLUETOOTH_CONNECT` is granted. */
internal fun hasConnectPermission(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
