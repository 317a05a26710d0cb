/*
 * Drives the app's Bluetooth component the way a page does: it posts bluetooth messages through
 * the bridge and reads the replies that reach the page. The tests play the printer on
 * Robolectric's shadow adapter and GATT objects. connectPrinter builds the printer's services on
 * the GATT the app opened and reports the connection, fromPrinter feeds notifications back, and
 * answerPermissionRequest answers the system dialog. The adapter lives on across tests in the
 * process, and each test connects to its own addresses.
 */
package com.valnorio.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanResult
import android.content.pm.PackageManager
import com.valnorio.app.bt.BluetoothPrinterManager
import dev.fenlario.navigation.navigator.Navigator
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * The printer is Robolectric's Bluetooth: these tests answer as the printer does (GATT service FF00,
 * write characteristic FF02, notify characteristic FF03 with its 2902 descriptor).
 */
@RunWith(RobolectricTestRunner::class)
class BluetoothTest {
    @Test
    fun `search asks for the missing permissions, then replies once per named device`() {
        val activity = startMainActivity()
        val page = activity.navigator()
        // This answers the request made at start. Denying it leaves the search below without
        // permissions, so the search must ask again.
        answerPermissionRequest(activity, PackageManager.PERMISSION_DENIED)
        val printer = device("00:11:22:33:44:01", "Printer")
        // The printer shows up twice with different signal strengths, and one device has no name.
        // The expected replies give one per named address, so neither the repeat nor the nameless
        // device adds a reply.
        listOf(scanResult(printer, -40), scanResult(printer, -60), scanResult(device("00:11:22:33:44:02", "Scale"), -50),
            scanResult(device("00:11:22:33:44:03", null), -50))
            .forEach { shadowOf(adapter.bluetoothLeScanner).addScanResult(it) }

        page.postFromPage("bluetooth", "search")
        // With permissions still missing, the search sends no reply yet. It is answered only after
        // the grant and the second dialog answer.
        assertEquals(emptyList<String>(), page.replies("bluetooth", "search"))
        // The grant is what permission checks report from here on. The dialog answer that follows
        // only delivers the result to the activity's callback.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        answerPermissionRequest(activity, PackageManager.PERMISSION_GRANTED)

        assertEquals(
            setOf("""{"device":{"name":"Printer","address":"00:11:22:33:44:01"}}""", """{"device":{"name":"Scale","address":"00:11:22:33:44:02"}}"""),
            page.replies("bluetooth", "search").toSet(),
        )
        // The set equality above would also pass with repeated replies, so the size pins it to
        // exactly one reply per device.
        assertEquals(2, page.replies("bluetooth", "search").size)
    }

    @Test
    fun `connect_device saves and connects the device, which connect then reports`() {
        val page = startWithPermissions()

        connectPrinter(page, "00:11:22:33:44:11")
        assertEquals(listOf("""{"success":true}"""), page.replies("bluetooth", "connect_device"))

        // connect is posted with empty data and reports the device saved by connect_device, with
        // its state.
        page.postFromPage("bluetooth", "connect")
        assertEquals(
            listOf("""{"address":"00:11:22:33:44:11","name":"Printer","state":"connected","ready":null}"""),
            page.replies("bluetooth", "connect"),
        )
    }

    @Test
    fun `send_data writes packets of the printer's size while its credits last, one reply per send`() {
        val page = startWithPermissions()
        val gatt = connectPrinter(page, "00:11:22:33:44:21")
        // The 20 after 0x02 sets the packet size, as the writes below show: each write carries 20
        // bytes.
        fromPrinter(gatt, 0x02, 20, 0)

        // The numbers 1 to 50 are sent, one byte each, which makes two full packets of 20 bytes
        // and a last packet of 10.
        page.postFromPage("bluetooth", "send_data", """{"data":[${(1..50).joinToString(",")}]}""")
        // Nothing is written without credits: the latest write is still the one that enabled FF03's notifications.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)
        // Two credits give two writes, 1..20 then 21..40, so the latest write is 21..40. Ten bytes
        // are still waiting, so no reply goes out yet.
        fromPrinter(gatt, 0x01, 2)
        assertArrayEquals(bytes(21..40), shadowOf(gatt).latestWrittenBytes)
        assertEquals(emptyList<String>(), page.replies("bluetooth", "send_data"))
        // One more credit writes the last 10 bytes, 41..50, and only then is the single success
        // reply sent.
        fromPrinter(gatt, 0x01, 1)

        assertArrayEquals(bytes(41..50), shadowOf(gatt).latestWrittenBytes)
        assertEquals(listOf("""{"success":true,"error":null}"""), page.replies("bluetooth", "send_data"))
    }

    @Test
    fun `disconnect_device forgets the device and fails the send in progress once`() {
        val page = startWithPermissions()
        connectPrinter(page, "00:11:22:33:44:31")
        // No credits are ever granted here, so these three bytes are still unsent when the
        // disconnect arrives.
        page.postFromPage("bluetooth", "send_data", """{"data":[1,2,3]}""")

        page.postFromPage("bluetooth", "disconnect_device", """{"address":"00:11:22:33:44:31"}""")

        // The list equality checks that the pending send fails exactly once, with the disconnected
        // error.
        assertEquals(listOf("""{"success":false,"error":"连接已断开"}"""), page.replies("bluetooth", "send_data"))
        assertEquals(listOf("""{"success":true}"""), page.replies("bluetooth", "disconnect_device"))
        page.postFromPage("bluetooth", "connect")
        // With the saved device forgotten, connect sends nothing back.
        assertEquals(emptyList<String>(), page.replies("bluetooth", "connect"))
    }

    @Test
    fun `connect_device to another printer ends the old link, failing its send and reporting its disconnect`() {
        val page = startWithPermissions()
        // This makes a disconnect_device message exist before any link does. Replies go out only
        // against the last message received under an event, so this message's own reply and the
        // later report of the old link's end give the two successes expected below.
        page.postFromPage("bluetooth", "disconnect_device", """{"address":"00:11:22:33:44:41"}""")
        connectPrinter(page, "00:11:22:33:44:41")
        page.postFromPage("bluetooth", "send_data", """{"data":[1,2,3]}""")

        // Connecting a second address while the first link still has a send queued ends that first
        // link.
        connectPrinter(page, "00:11:22:33:44:42")

        assertEquals(listOf("""{"success":false,"error":"连接已断开"}"""), page.replies("bluetooth", "send_data"))
        assertEquals(listOf("""{"success":true}""", """{"success":true}"""), page.replies("bluetooth", "disconnect_device"))
        // Each connectPrinter call posts connect_device, so each adds one success reply.
        assertEquals(listOf("""{"success":true}""", """{"success":true}"""), page.replies("bluetooth", "connect_device"))
    }

    /**
     * BluetoothPrinterManager looks its adapter up once per process, and Robolectric runs all tests in
     * one: the printer's side is played on that adapter.
     */
    private val adapter: BluetoothAdapter
        get() {
            // Kotlin stores a lazy property's delegate in a field named after the property with a
            // $delegate suffix. Reading it statically returns the manager's own Lazy, and reading
            // value creates the adapter if the manager has not done so yet. The adapter is
            // switched on at every access.
            val field = BluetoothPrinterManager::class.java.getDeclaredField("bluetoothAdapter\$delegate")
            field.isAccessible = true
            return ((field.get(null) as Lazy<*>).value as BluetoothAdapter).also { shadowOf(it).setEnabled(true) }
        }

    private fun startWithPermissions(): Navigator {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // Permissions are granted before the activity starts, so these tests never answer the
        // permission dialog.
        return startMainActivity().navigator()
    }

    /** Answers the system's permission dialog for the Bluetooth permissions, as the user would. */
    private fun answerPermissionRequest(activity: Activity, result: Int) {
        // Robolectric queues the activities started for a result, and each read takes the next
        // one. In the search test, the first answer consumes the start's request and the second
        // consumes the search's.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val permissions = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // The request must name exactly scan then connect, in that order.
        assertArrayEquals(permissions, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
        val answer = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { result })
        // The permission-request result contract reads the names and per-permission results from
        // the data of a RESULT_OK answer. Every permission here gets the same result value.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer)
        idle()
    }

    /**
     * A null name makes the device nameless, which the search leaves out.
     */
    private fun device(address: String, name: String?) =
        adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }

    /**
     * The scan result has no scan record and a timestamp of 0; only the device and the signal
     * strength are given.
     */
    private fun scanResult(device: android.bluetooth.BluetoothDevice, rssi: Int) = ScanResult(device, null, rssi, 0)

    private fun connectPrinter(page: Navigator, address: String): BluetoothGatt {
        val printer = device(address, "Printer")
        page.postFromPage("bluetooth", "connect_device", """{"address":"$address","name":"Printer"}""")
        // The shadow device records each GATT the app opened on it, and last() takes the one from
        // this connect_device. It throws if the app opened none.
        val gatt = shadowOf(printer).bluetoothGatts.last()
        val notify = BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        notify.addDescriptor(BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE))
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        // FF02 takes writes without response. FF03 notifies and carries the 2902 configuration
        // descriptor, which the app writes to turn notifications on.
        service.addCharacteristic(BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0))
        service.addCharacteristic(notify)
        shadowOf(gatt).addDiscoverableService(service)
        // Without this, the shadow refuses setCharacteristicNotification for FF03.
        shadowOf(gatt).allowCharacteristicNotification(notify)
        // Reporting the connection runs the app's GATT callback. idle() then runs what the app
        // posts in answer, such as the descriptor write that the send test sees first.
        shadowOf(gatt).notifyConnection(address)
        idle()
        return gatt
    }

    /** A notification on FF03, as the Bluetooth stack hands it to the GATT callback. */
    private fun fromPrinter(gatt: BluetoothGatt, vararg value: Int) {
        // This needs the service that connectPrinter registered; without it getService returns
        // null and this call throws.
        val characteristic = gatt.getService(SERVICE).getCharacteristic(NOTIFY)
        @Suppress("DEPRECATION")
        characteristic.value = bytes(value.asIterable())
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, bytes(value.asIterable()))
        idle()
    }

    /**
     * toByte keeps the low 8 bits, so values above 127 become negative bytes. For example,
     * bytes(21..40) gives the 20 bytes 21 to 40.
     */
    private fun bytes(values: Iterable<Int>) = values.map { it.toByte() }.toByteArray()

    private companion object {
        // The 16-bit ids FF00, FF02, FF03 and 2902 are written out on the Bluetooth base UUID.
        val SERVICE: UUID = UUID.fromString("0000FF00-0000-1000-8000-00805F9B34FB")
        val WRITE: UUID = UUID.fromString("0000FF02-0000-1000-8000-00805F9B34FB")
        val NOTIFY: UUID = UUID.fromString("0000FF03-0000-1000-8000-00805F9B34FB")
        val CCC: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
    }
}
