/*
 * Checks that on Android the serial and spooler backends are unavailable. Discovery must report
 * Unavailable and find nothing, and the transport must report that same availability. Connect,
 * write and flush must each throw TransportIOException whose message is the Unavailable reason,
 * while close still succeeds and leaves the state Disconnected.
 */
package dev.escpos.transport

import dev.escpos.transport.api.ConnectionState
import dev.escpos.transport.api.PrinterTransport
import dev.escpos.transport.api.TransportAvailability
import dev.escpos.transport.api.TransportIOException
import dev.escpos.transport.serial.SerialPortInfo
import dev.escpos.transport.serial.SerialPortTransport
import dev.escpos.transport.serial.serialDiscoveryAvailability
import dev.escpos.transport.serial.serialPorts
import dev.escpos.transport.spooler.SpoolerPrinterInfo
import dev.escpos.transport.spooler.SpoolerTransport
import dev.escpos.transport.spooler.spoolerDiscoveryAvailability
import dev.escpos.transport.spooler.spoolerPrinters
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class UnavailableTransportsTest {
    @Test
    fun serialIsUnavailableOnAndroid() = assertUnavailable(
        serialDiscoveryAvailability,
        serialPorts(),
        SerialPortTransport(SerialPortInfo("COM3", "COM3", "USB serial"), 9600),
    )

    @Test
    fun spoolerIsUnavailableOnAndroid() = assertUnavailable(
        spoolerDiscoveryAvailability,
        spoolerPrinters(),
        SpoolerTransport(SpoolerPrinterInfo("Receipt", true)),
    )

    private fun assertUnavailable(discovery: TransportAvailability, found: List<*>, transport: PrinterTransport) {
        // The cast fails the test outright if discovery reports anything but Unavailable.
        val reason = (discovery as TransportAvailability.Unavailable).reason
        assertTrue(found.isEmpty())
        assertEquals(discovery, transport.availability)
        // Each call is kept as a suspend lambda so it runs in its own runBlocking and must throw
        // by itself, not only the first one.
        val calls = listOf<suspend () -> Unit>({ transport.connect() }, { transport.write(byteArrayOf(0x1B, 0x40)) }, { transport.flush() })
        for (call in calls) {
            val e = assertThrows(TransportIOException::class.java) { runBlocking { call() } }
            assertEquals(reason, e.message)
        }
        // Close must not throw even though nothing was ever connected.
        runBlocking { transport.close() }
        assertEquals(ConnectionState.Disconnected, transport.state.value)
    }
}
