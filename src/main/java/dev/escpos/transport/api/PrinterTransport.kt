package dev.escpos.transport.api

import kotlinx.coroutines.flow.StateFlow

/** A connection to one printer that carries raw ESC/POS bytes. */
public interface PrinterTransport {
    public val availability: TransportAvailability
    public val state: StateFlow<ConnectionState>

    public suspend fun connect()
    public suspend fun write(bytes: ByteArray)
    public suspend fun flush()
    public suspend fun close()
}
