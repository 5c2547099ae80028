/*
 * Closed set of connection states, so a `when` over them needs no else branch; only Failed carries
 * details.
 */
package dev.escpos.transport.api

public sealed interface ConnectionState {
    public data object Disconnected : ConnectionState
    public data object Connecting : ConnectionState
    public data object Connected : ConnectionState
    public data class Failed(val message: String, val cause: Throwable? = null) : ConnectionState
}
