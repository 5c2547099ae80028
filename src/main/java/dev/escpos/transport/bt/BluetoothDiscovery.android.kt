package dev.escpos.transport.bt

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import dev.escpos.transport.api.TransportAvailability

/**
 * Checks whether Bluetooth is available and permitted on the current Android device.
 *
 * @return [TransportAvailability.Available] if the adapter is enabled and
 *         `BLUETOOTH_CONNECT` permission is granted (Android 12+); otherwise
 *         [TransportAvailability.Unavailable] with a human-readable reason.
 */
public fun getBluetoothDiscoveryAvailability(): TransportAvailability = checkBluetoothAvailability()

/**
 * Returns the list of paired (bonded) Bluetooth devices without starting a BLE scan.
 *
 * **Prerequisites:** call [checkBluetoothAvailability] first, or request
 * [BluetoothPermissions.ANDROID_12_PLUS] on Android 12+.
 *
 * @throws MissingBluetoothPermissionException if `BLUETOOTH_CONNECT` is not granted (Android 12+).
 */
@SuppressLint("MissingPermission")
public fun pairedBluetoothDevices(): List<BluetoothDeviceInfo> {
    // A missing context yields an empty list before the permission check, so no exception is
    // thrown in that case.
    val context = BtContextProvider.applicationContext ?: return emptyList()
    if (!hasConnectPermission(context)) {
        throw MissingBluetoothPermissionException(
            "BLUETOOTH_CONNECT permission not granted (Android 12+) — " +
                "request BluetoothPermissions.ANDROID_12_PLUS before calling pairedBluetoothDevices()",
        )
    }
    val bm = context.getSystemService(BluetoothManager::class.java) ?: return emptyList()
    val adapter = bm.adapter ?: return emptyList()
    // Only bonded devices are listed, so bonded is always true; whether the adapter is enabled is
    // not checked here.
    return adapter.bondedDevices.map { device ->
        BluetoothDeviceInfo(
            name = device.name,
            address = device.address,
            bonded = true,
        )
    }
}

/**
 * Checks run in a fixed order and the first failure wins, so a disabled adapter is reported even
 * when permission is also missing.
 */
public fun checkBluetoothAvailability(): TransportAvailability {
    val context = BtContextProvider.applicationContext
        ?: return TransportAvailability.Unavailable("Bluetooth context not yet captured")

    // A missing manager and a missing adapter report the same reason.
    val bm = context.getSystemService(BluetoothManager::class.java)
        ?: return TransportAvailability.Unavailable("No Bluetooth adapter on this device")

    val adapter = bm.adapter
        ?: return TransportAvailability.Unavailable("No Bluetooth adapter on this device")

    if (!adapter.isEnabled) {
        return TransportAvailability.Unavailable("Bluetooth is disabled")
    }

    if (!hasConnectPermission(context)) {
        return TransportAvailability.Unavailable(
            "BLUETOOTH_CONNECT permission not granted (Android 12+)",
        )
    }

    return TransportAvailability.Available
}
