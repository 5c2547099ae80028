package dev.escpos.transport.api

/** A transport that can also read the printer's replies, such as status bytes. */
public interface StatusQueryTransport {
    /** Returns at most [maxBytes] bytes, or an empty array when none arrive within [timeoutMillis]. */
    public suspend fun read(timeoutMillis: Long, maxBytes: Int): ByteArray
}
