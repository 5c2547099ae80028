/*
 * Declares, for each platform to supply, USB discovery availability and the attached devices.
 */
package dev.escpos.transport.usb

import dev.escpos.transport.api.TransportAvailability

public expect val UsbDiscoveryAvailability: TransportAvailability

public expect fun usbPrinterDevices(): List<UsbDeviceInfo>
