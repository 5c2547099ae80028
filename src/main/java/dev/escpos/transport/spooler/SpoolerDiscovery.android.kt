package dev.escpos.transport.spooler

import dev.escpos.transport.api.TransportAvailability

/**
 * The spooler (javax.print RAW) transport is Windows/JVM-only, so on Android it is always
 * unavailable and [spoolerPrinters] returns an empty list.
 */
public actual val spoolerDiscoveryAvailability: TransportAvailability =
    TransportAvailability.Unavailable("Spooler (javax.print) RAW printing is Windows/JVM-only")

/**
 * Always empty and never throws, so enumeration needs no availability check.
 */
public actual fun spoolerPrinters(): List<SpoolerPrinterInfo> = emptyList()
