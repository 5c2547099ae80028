/*
 * Declares, for each platform to supply, spooler discovery availability and the printer list.
 */
package dev.escpos.transport.spooler

import dev.escpos.transport.api.TransportAvailability

public expect val spoolerDiscoveryAvailability: TransportAvailability

public expect fun spoolerPrinters(): List<SpoolerPrinterInfo>
