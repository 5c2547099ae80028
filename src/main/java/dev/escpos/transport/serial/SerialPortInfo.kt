package dev.escpos.transport.serial

/**
 * Metadata describing a serial port that is available for connecting to a printer.
 *
 * @property systemPortName  System identifier of the port (e.g. `"COM3"`).
 * @property descriptiveName Display name of the port.
 * @property portDescription Description of the port.
 */
public data class SerialPortInfo(
    val systemPortName: String,
    val descriptiveName: String,
    val portDescription: String,
)
