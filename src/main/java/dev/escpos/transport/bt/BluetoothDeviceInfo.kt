package dev.escpos.transport.bt

/** A paired (bonded) Bluetooth printer device exposed to app code. */
public data class BluetoothDeviceInfo(
    val name: String?,
    val address: String,
    val bonded: Boolean,
)
