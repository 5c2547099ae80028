/*
 * Robolectric tests of USB discovery. Without a captured context it reports Unavailable and lists
 * nothing; with one, it follows the USB host feature. Listing returns every attached device, with
 * looksLikePrinter set from its interface classes.
 */
package dev.escpos.transport.usb

import android.content.pm.PackageManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import dev.escpos.transport.api.TransportAvailability
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UsbDiscoveryTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The context field is static, so each test starts with none captured and must install
     * UsbContextProvider itself.
     */
    @Before
    fun forgetContext() {
        UsbContextProvider.applicationContext = null
    }

    @Test
    fun availabilityNeedsContextAndUsbHost() {
        assertEquals(TransportAvailability.Unavailable("USB context not yet captured"), checkUsbAvailability())
        // Listing without a context returns an empty list instead of throwing.
        assertEquals(emptyList<UsbDeviceInfo>(), usbPrinterDevices())
        Robolectric.setupContentProvider(UsbContextProvider::class.java)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, false)
        // UsbDiscoveryAvailability is read twice and gives different results, so it is evaluated
        // anew on each read.
        assertEquals(TransportAvailability.Unavailable("This device has no USB host support"), UsbDiscoveryAvailability)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
        assertEquals(TransportAvailability.Available, UsbDiscoveryAvailability)
    }

    @Test
    fun listsAttachedDevicesAndMarksPrinters() {
        Robolectric.setupContentProvider(UsbContextProvider::class.java)
        val usb = shadowOf(app.getSystemService(UsbManager::class.java))
        // The printer class sits on the second interface after a HID one, so marking must look
        // past the first interface; the storage device has no printer interface and is expected
        // unmarked.
        usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/002", 0x04b8, 0x0e15, "EPSON", "TM-T20", UsbConstants.USB_CLASS_HID, UsbConstants.USB_CLASS_PRINTER), true)
        usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 0x0781, 0x5567, "SanDisk", "Cruzer", UsbConstants.USB_CLASS_MASS_STORAGE), true)
        // Sorted by name so the check does not rely on the order in which UsbManager returns
        // devices.
        val found = usbPrinterDevices().sortedBy { it.deviceName }
        assertEquals(
            listOf(
                listOf("/dev/bus/usb/001/002", 0x04b8, 0x0e15, "EPSON", "TM-T20", true),
                listOf("/dev/bus/usb/001/003", 0x0781, 0x5567, "SanDisk", "Cruzer", false),
            ),
            found.map { listOf(it.deviceName, it.vendorId, it.productId, it.manufacturerName, it.productName, it.looksLikePrinter) },
        )
    }

    private fun device(name: String, vendorId: Int, productId: Int, manufacturer: String, product: String, vararg classes: Int): UsbDevice {
        val configuration = UsbConfiguration(1, "config", 0, 0)
        // One interface per given class, numbered by its position, all in a single configuration.
        configuration.setInterfaces(classes.mapIndexed { id, cls -> UsbInterface(id, 0, "if$id", cls, 0, 0) }.toTypedArray())
        return UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, manufacturer, product, "1.0", arrayOf(configuration), "serial", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String?): String = "serial"
            })
    }
}
