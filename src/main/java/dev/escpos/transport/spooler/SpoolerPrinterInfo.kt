/*
 * Describes a spooler printer by its name and a default flag.
 */
package dev.escpos.transport.spooler

public data class SpoolerPrinterInfo(
    val name: String,
    val isDefault: Boolean,
)
