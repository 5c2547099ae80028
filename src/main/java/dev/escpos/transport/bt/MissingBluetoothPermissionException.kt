package dev.escpos.transport.bt

/** Thrown when `BLUETOOTH_CONNECT` is needed (Android 12+) and not granted. */
public class MissingBluetoothPermissionException(message: String) : SecurityException(message)
