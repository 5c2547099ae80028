package dev.escpos.transport.usb

/** Description of an attached USB device. */
public data class UsbDeviceInfo(
    val deviceId: Int,
    val deviceName: String,
    val vendorId: Int,
    val productId: Int,
    val manufacturerName: String?,
    val productName: String?,
    /** Whether at least one interface is class 7 (Printer). */
    val looksLikePrinter: Boolean,
)
