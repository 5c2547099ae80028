package dev.escpos.transport.spooler

import dev.escpos.transport.api.ConnectionState
import dev.escpos.transport.api.PrinterTransport
import dev.escpos.transport.api.TransportAvailability
import dev.escpos.transport.api.TransportIOException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * [PrinterTransport] that writes ESC/POS bytes to a printer through the OS print spooler.
 *
 * The spooler transport needs JVM print services (`javax.print`), so it is unavailable on Android:
 * [availability] is [TransportAvailability.Unavailable] and nothing is opened. [connect], [write]
 * and [flush] throw a [TransportIOException] carrying the unavailability reason.
 *
 * @param printer The resolved printer; ignored on Android.
 */
public class SpoolerTransport(
    printer: SpoolerPrinterInfo,
) : PrinterTransport {

    override val availability: TransportAvailability =
        TransportAvailability.Unavailable("Spooler (javax.print) RAW printing is Windows/JVM-only")

    /**
     * Never updated, so collectors only ever see Disconnected.
     */
    private val _state = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    override val state: StateFlow<ConnectionState> = _state.asStateFlow()

    /**
     * Every I/O call throws the same exception, while close stays a no-op so shutdown code works
     * unchanged.
     */
    override suspend fun connect(): Unit = throw unavailable()
    override suspend fun write(bytes: ByteArray): Unit = throw unavailable()
    override suspend fun flush(): Unit = throw unavailable()
    override suspend fun close(): Unit {
        // No-op: nothing is ever open on Android.
    }

    /**
     * The cast always succeeds because availability is fixed to Unavailable above, so the message
     * matches that reason.
     */
    private fun unavailable(): TransportIOException = TransportIOException(
        (availability as TransportAvailability.Unavailable).reason,
    )
}
