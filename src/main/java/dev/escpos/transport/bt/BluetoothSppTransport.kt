/*
 * Connects to a classic Bluetooth device over an RFCOMM channel and moves raw bytes both ways,
 * publishing each step through a state flow. connect checks availability, opens the socket on the
 * IO dispatcher, and stores the socket and its streams only after the socket has connected. write,
 * flush and read then use those stored streams, and write and read refuse to run unless the state
 * is Connected. A failure in connect, write or flush sets Failed and is rethrown as
 * TransportIOException, while cancellation passes through unchanged. close clears the stored
 * references, closes the socket and reports Disconnected.
 */
package dev.escpos.transport.bt

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import dev.escpos.transport.api.ConnectionState
import dev.escpos.transport.api.PrinterTransport
import dev.escpos.transport.api.StatusQueryTransport
import dev.escpos.transport.api.TransportAvailability
import dev.escpos.transport.api.TransportIOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Classic Bluetooth SPP transport (`00001101-0000-1000-8000-00805F9B34FB`).
 *
 * [connect] opens a `BluetoothSocket` via `createRfcommSocketToServiceRecord`
 * on [Dispatchers.IO], then exposes the socket's `OutputStream` (raw write)
 * and `InputStream` (raw read — used by [dev.escpos.transport.api.StatusQueryTransport]).
 *
 * Construction is cheap and does not validate runtime Bluetooth availability; call
 * [connect] to attempt the real radio-backed connection.
 */
public class BluetoothSppTransport(
    private val device: BluetoothDeviceInfo,
) : PrinterTransport, StatusQueryTransport {

    /**
     * Mutable backing flow; callers only see the read-only view in state.
     */
    private val _state = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    override val state: StateFlow<ConnectionState> = _state.asStateFlow()

    /**
     * Socket and both streams are assigned together after a successful connect and cleared
     * together by close.
     */
    private var socket: BluetoothSocket? = null
    private var output: OutputStream? = null
    private var input: InputStream? = null

    /**
     * Computed anew on every access, so each connect checks the current status.
     */
    override val availability: TransportAvailability
        get() = checkBluetoothAvailability()

    @SuppressLint("MissingPermission")
    override suspend fun connect() {
        // Connecting is published before the availability check, so an unavailable radio shows as
        // Connecting followed by Failed.
        _state.value = ConnectionState.Connecting
        val avail = availability
        if (avail is TransportAvailability.Unavailable) {
            val msg = "Bluetooth SPP unavailable: ${avail.reason}"
            _state.value = ConnectionState.Failed(msg)
            throw TransportIOException(msg)
        }
        try {
            withContext(Dispatchers.IO) {
                // The application context must be set before connecting. A null here throws, and
                // the outer catch turns that into Failed and TransportIOException.
                val ctx = BtContextProvider.applicationContext!!
                val adapter = ctx.getSystemService(BluetoothManager::class.java).adapter
                adapter.cancelDiscovery()
                val btDevice = adapter.getRemoteDevice(device.address)
                // A socket left from an earlier connect is closed before a new one replaces it.
                runCatching { socket?.close() }
                val s = btDevice.createRfcommSocketToServiceRecord(SPP_UUID)
                try {
                    // If the connect fails, the new socket is closed so it is not left open, and
                    // the exception goes on to the outer handler.
                    s.connect()
                } catch (t: Exception) {
                    runCatching { s.close() }
                    throw t
                }
                socket = s
                output = s.outputStream
                input = s.inputStream
            }
            _state.value = ConnectionState.Connected
        } catch (t: CancellationException) {
            throw t
        } catch (t: Exception) {
            val msg = "failed to connect to SPP device ${device.address}"
            _state.value = ConnectionState.Failed(msg, t)
            throw TransportIOException(msg, t)
        }
    }

    override suspend fun write(bytes: ByteArray) {
        val out = output
        // Throws IllegalStateException rather than TransportIOException and leaves the state
        // unchanged.
        check(out != null && _state.value == ConnectionState.Connected) {
            "write called while not connected"
        }
        try {
            withContext(Dispatchers.IO) { out.write(bytes) }
        } catch (t: CancellationException) {
            throw t
        } catch (t: Exception) {
            val msg = "write to SPP device ${device.address} failed"
            _state.value = ConnectionState.Failed(msg, t)
            throw TransportIOException(msg, t)
        }
    }

    override suspend fun flush() {
        // With no open stream, flush does nothing, unlike write.
        val out = output ?: return
        try {
            withContext(Dispatchers.IO) { out.flush() }
        } catch (t: CancellationException) {
            throw t
        } catch (t: Exception) {
            val msg = "flush to SPP device ${device.address} failed"
            _state.value = ConnectionState.Failed(msg, t)
            throw TransportIOException(msg, t)
        }
    }

    override suspend fun close() {
        val s = socket
        // References are cleared first, so write and read fail their check from here on. Errors
        // from closing the socket are swallowed, so close does not fail on them.
        output = null
        input = null
        socket = null
        withContext(Dispatchers.IO) {
            runCatching { s?.close() }
        }
        _state.value = ConnectionState.Disconnected
    }

    override suspend fun read(timeoutMillis: Long, maxBytes: Int): ByteArray {
        val stream = input
        check(stream != null && _state.value == ConnectionState.Connected) {
            "read called while not connected"
        }
        return withContext(Dispatchers.IO) {
            // Polls available() every 20 ms until the deadline, so a 100 ms timeout makes about
            // five checks. A timeout of zero or less skips the loop and returns an empty array.
            val deadline = System.currentTimeMillis() + timeoutMillis
            while (System.currentTimeMillis() < deadline) {
                try {
                    if (stream.available() > 0) {
                        val buf = ByteArray(maxBytes)
                        val n = stream.read(buf)
                        // Returns the first chunk that arrives, capped at maxBytes, which may be
                        // only part of a reply. End of stream gives an empty array.
                        return@withContext if (n <= 0) ByteArray(0) else buf.copyOf(n)
                    }
                    delay(READ_POLL_INTERVAL_MILLIS)
                } catch (t: CancellationException) {
                    throw t
                } catch (_: Exception) {
                    // An I/O error also yields an empty array, so callers cannot tell it apart
                    // from a timeout.
                    return@withContext ByteArray(0)
                }
            }
            ByteArray(0)
        }
    }

    private companion object {
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        /**
         * Sleep between available() checks in read.
         */
        const val READ_POLL_INTERVAL_MILLIS: Long = 20L
    }
}
