package dev.escpos.transport.serial

import dev.escpos.transport.api.ConnectionState
import dev.escpos.transport.api.PrinterTransport
import dev.escpos.transport.api.TransportAvailability
import dev.escpos.transport.api.TransportIOException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * [PrinterTransport] that talks ESC/POS bytes over a serial/COM port.
 *
 * The serial transport is unavailable on Android:
 * [availability] is [TransportAvailability.Unavailable] and the constructor does not open a port.
 * [connect], [write] and [flush] throw a [TransportIOException] carrying the unavailability reason.
 *
 * @param port The serial port description; ignored on Android.
 * @param baudRate The serial line baud rate; ignored on Android.
 */
public class SerialPortTransport(
    port: SerialPortInfo,
    baudRate: Int,
) : PrinterTransport {

    override val availability: TransportAvailability =
        TransportAvailability.Unavailable("Serial/COM transport is Windows-only (FR-6.7) \u2014 use escpos-transport-usb on Android")

    /**
     * State stays Disconnected for the object's lifetime because nothing here ever updates it.
     */
    private val _state = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    override val state: StateFlow<ConnectionState> = _state.asStateFlow()

    /**
     * connect, write and flush fail on every call, while close succeeds so cleanup paths still
     * run.
     */
    override suspend fun connect(): Unit = throw unavailable()
    override suspend fun write(bytes: ByteArray): Unit = throw unavailable()
    override suspend fun flush(): Unit = throw unavailable()
    override suspend fun close(): Unit {
        // No-op: nothing is ever opened on Android.
    }

    /**
     * The cast cannot fail because availability is always Unavailable, and the exception carries
     * the same reason callers read from availability.
     */
    private fun unavailable(): TransportIOException = TransportIOException(
        (availability as TransportAvailability.Unavailable).reason,
    )
}
