/*
 * Robolectric tests of the Bluetooth backend: the availability checks, listing paired devices, and
 * the SPP transport's connect, write, flush, timed read, close and failure states. Each test
 * installs BtContextProvider to capture the context, then enables the shadow adapter and grants
 * BLUETOOTH_CONNECT as it needs. The transport and the test reach the same shadow RFCOMM socket
 * for the printer address, so the test can read what was sent, feed replies and inject connect
 * failures.
 */
package dev.escpos.transport.bt

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import dev.escpos.transport.api.ConnectionState
import dev.escpos.transport.api.TransportAvailability
import dev.escpos.transport.api.TransportIOException
import java.io.DataInputStream
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
class BluetoothTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val adapter get() = app.getSystemService(BluetoothManager::class.java).adapter
    private val printer = BluetoothDeviceInfo("Receipt printer", ADDRESS, bonded = true)
    /**
     * Eight bytes; the SPP test reads back exactly this many.
     */
    private val escPosJob = byteArrayOf(0x1B, 0x40, 'H'.code.toByte(), 'i'.code.toByte(), 0x0A, 0x1D, 0x56, 0x00)

    /**
     * Clears the shadow socket shared between tests, so a closed socket or an injected connect
     * failure does not carry into the next test.
     */
    @After
    fun dropSharedSocket() = ShadowBluetoothDevice.reset()

    @Test
    fun availabilityReportsTheFirstFailure() {
        // The companion field is static, so it is cleared here to make the first check see no
        // captured context.
        BtContextProvider.applicationContext = null
        assertEquals(TransportAvailability.Unavailable("Bluetooth context not yet captured"), checkBluetoothAvailability())
        Robolectric.setupContentProvider(BtContextProvider::class.java)
        assertEquals(DISABLED, checkBluetoothAvailability())
        shadowOf(adapter).setEnabled(true)
        // The adapter is enabled but the permission is missing; the order of results shows the
        // checks run context first, then enabled, then permission.
        assertEquals(TransportAvailability.Unavailable("BLUETOOTH_CONNECT permission not granted (Android 12+)"), checkBluetoothAvailability())
        grantConnect()
        // Even with the permission granted, a disabled adapter is reported, and through the
        // discovery entry point as well.
        shadowOf(adapter).setEnabled(false)
        assertEquals(DISABLED, getBluetoothDiscoveryAvailability())
        shadowOf(adapter).setEnabled(true)
        assertEquals(TransportAvailability.Available, getBluetoothDiscoveryAvailability())
    }

    @Test
    fun pairedDevicesNeedTheConnectPermission() {
        Robolectric.setupContentProvider(BtContextProvider::class.java)
        val named = adapter.getRemoteDevice(ADDRESS)
        shadowOf(named).setName("Receipt printer")
        // The second device has no name, so its entry is expected with a null name.
        shadowOf(adapter).setBondedDevices(setOf(named, adapter.getRemoteDevice("66:77:88:99:AA:BB")))
        assertThrows(MissingBluetoothPermissionException::class.java) { pairedBluetoothDevices() }
        grantConnect()
        assertEquals(
            setOf(printer, BluetoothDeviceInfo(null, "66:77:88:99:AA:BB", bonded = true)),
            pairedBluetoothDevices().toSet(),
        )
    }

    @Test
    fun printsOverSpp() = runBlocking<Unit> {
        ready()
        val transport = BluetoothSppTransport(printer)
        transport.connect()
        assertEquals(ConnectionState.Connected, transport.state.value)
        transport.write(escPosJob)
        transport.flush()
        // The sink receives what the transport wrote; readFully blocks until all eight bytes
        // arrive, and available() being zero shows nothing extra was sent.
        val sink = shadowOf(socket()).outputStreamSink
        val received = ByteArray(escPosJob.size).also { DataInputStream(sink).readFully(it) }
        assertArrayEquals(escPosJob, received)
        assertEquals(0, sink.available())
        transport.close()
        assertEquals(ConnectionState.Disconnected, transport.state.value)
        // After close, write throws IllegalStateException rather than TransportIOException.
        assertThrows(IllegalStateException::class.java) { runBlocking { transport.write(escPosJob) } }
    }

    @Test
    fun readsStatusBytesOrNothingAfterTheTimeout() = runBlocking<Unit> {
        ready()
        val transport = BluetoothSppTransport(printer)
        transport.connect()
        val started = System.currentTimeMillis()
        // With no input the read waits at least the whole timeout, then returns an empty array.
        assertArrayEquals(ByteArray(0), transport.read(timeoutMillis = 100, maxBytes = 4))
        assertTrue(System.currentTimeMillis() - started >= 100)
        shadowOf(socket()).inputStreamFeeder.apply { write(0x12); flush() }
        // Only one byte is waiting, so the read returns that single byte instead of waiting to
        // fill maxBytes.
        assertArrayEquals(byteArrayOf(0x12), transport.read(timeoutMillis = 2000, maxBytes = 4))
        transport.close()
    }

    @Test
    fun connectFailuresLeaveTheStateFailed() = runBlocking<Unit> {
        Robolectric.setupContentProvider(BtContextProvider::class.java)
        grantConnect()
        val transport = BluetoothSppTransport(printer)
        // The adapter is still disabled here, so connect fails and the Failed state's message
        // prefixes the availability reason.
        assertThrows(TransportIOException::class.java) { runBlocking { transport.connect() } }
        assertEquals(ConnectionState.Failed("Bluetooth SPP unavailable: Bluetooth is disabled"), transport.state.value)

        shadowOf(adapter).setEnabled(true)
        val refused = IOException("connection refused")
        socket().close()
        // The injected exception must come back as the same object, both as the thrown exception's
        // cause and inside the Failed state.
        shadowOf(socket()).setConnectException(refused)
        val e = assertThrows(TransportIOException::class.java) { runBlocking { transport.connect() } }
        assertSame(refused, e.cause)
        assertEquals(ConnectionState.Failed("failed to connect to SPP device $ADDRESS", refused), transport.state.value)
    }

    private fun ready() {
        Robolectric.setupContentProvider(BtContextProvider::class.java)
        shadowOf(adapter).setEnabled(true)
        grantConnect()
    }

    private fun grantConnect() = shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)

    /**
     * Returns the socket for the printer address and SPP UUID, the same one the transport obtains.
     */
    private fun socket(): BluetoothSocket = adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(SPP_UUID)

    private companion object {
        const val ADDRESS = "00:11:22:33:44:55"
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        val DISABLED = TransportAvailability.Unavailable("Bluetooth is disabled")
    }
}
