/*
 * Reports whether USB printing can work on this Android device and lists attached USB devices.
 * Both paths read the context from UsbContextProvider, so they report Unavailable or an empty list
 * until it is captured. Each device is mapped through toUsbDeviceInfo.
 */
package dev.escpos.transport.usb

import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

import dev.escpos.transport.api.TransportAvailability

/**
 * A getter, so the check runs again on every read.
 */
public actual val UsbDiscoveryAvailability: TransportAvailability get() = checkUsbAvailability()

/**
 * Returns every attached device, not only printers; callers can filter on looksLikePrinter.
 */
public actual fun usbPrinterDevices(): List<UsbDeviceInfo> =
    UsbContextProvider.applicationContext
        ?.getSystemService(UsbManager::class.java)
        ?.deviceList?.values
        ?.map { it.toUsbDeviceInfo() }
        ?: emptyList()

public fun checkUsbAvailability(): TransportAvailability {
    val ctx = UsbContextProvider.applicationContext
        ?: return TransportAvailability.Unavailable("USB context not yet captured")
    if (!ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
        return TransportAvailability.Unavailable("This device has no USB host support")
    }
    return TransportAvailability.Available
}

internal fun UsbDevice.toUsbDeviceInfo(): UsbDeviceInfo {
    var printer = false
    // Stops at the first printer-class interface; a device with no interfaces stays false.
    for (i in 0 until interfaceCount) {
        if (getInterface(i).interfaceClass == UsbConstants.USB_CLASS_PRINTER) { printer = true; break }
    }
    return UsbDeviceInfo(
        deviceId = deviceId, deviceName = deviceName,
        vendorId = vendorId, productId = productId,
        manufacturerName = manufacturerName, productName = productName,
        looksLikePrinter = printer,
    )
}
