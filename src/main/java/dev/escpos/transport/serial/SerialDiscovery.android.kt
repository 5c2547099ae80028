package dev.escpos.transport.serial

import dev.escpos.transport.api.TransportAvailability

/**
 * The serial/COM transport is Windows-only, so on Android it is always unavailable and
 * [serialPorts] returns an empty list.
 */
public actual val serialDiscoveryAvailability: TransportAvailability =
    TransportAvailability.Unavailable("Serial/COM transport is Windows-only (FR-6.7) \u2014 use escpos-transport-usb on Android")

/**
 * Returns an empty list and never throws, so callers can list ports without checking availability
 * first.
 */
public actual fun serialPorts(): List<SerialPortInfo> = emptyList()
