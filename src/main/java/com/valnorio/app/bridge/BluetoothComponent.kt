/*
 * Connects web bridge messages to a shared Bluetooth printer manager. Incoming events are sent to
 * handlers that scan, connect, disconnect or send bytes, and the manager's callbacks reply to the
 * web side under the matching event names. The saved device's address and name are kept in private
 * SharedPreferences, so a later "connect" can report them. Actions that need permissions wait for
 * an activity result launcher and run once the dialog closes. The manager's callbacks are global,
 * so a companion field records which instance owns them: onStart binds them again, and onStop
 * clears them only if this instance still owns them.
 */
package com.valnorio.app.bridge

import android.content.SharedPreferences
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.valnorio.app.bt.BluetoothPrinterManager
import com.valnorio.app.bt.DeviceInfo
import dev.fenlario.core.bridge.BridgeComponent
import dev.fenlario.core.bridge.BridgeDelegate
import dev.fenlario.core.bridge.Message
import dev.fenlario.navigation.destinations.FenlarioDestination
import kotlinx.serialization.Serializable

class BluetoothComponent(
    name: String,
    private val delegate: BridgeDelegate<FenlarioDestination>
) : BridgeComponent<FenlarioDestination>(name, delegate) {
    /**
     * Callbacks are bound at construction so manager events are relayed even before onStart runs.
     */
    init {
        registerManagerCallbacks()
    }

    override fun onReceive(message: Message) {
        when (message.event) {
            "connect" -> handleConnect()
            "search" -> ensurePermissionsThen { BluetoothPrinterManager.startScan() }
            "connect_device" -> ensurePermissionsThen { handleConnectDevice(message) }
            "disconnect_device" -> handleDisconnectDevice(message)
            "send_data" -> ensurePermissionsThen { handleSendData(message) }
            else -> Log.w(TAG, "Unknown event for message: $message")
        }
    }

    /**
     * Read again on every access, so it always uses the delegate's current destination.
     */
    private val fragment: Fragment get() = delegate.destination.fragment
    /**
     * requireContext throws if the fragment is not attached, so every prefs access depends on an
     * attached fragment.
     */
    private val prefs: SharedPreferences get() = fragment.requireContext().getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)

    private fun ensurePermissionsThen(action: () -> Unit) {
        // Run the action right away if permissions are present; otherwise request them and run it afterwards
        if (BluetoothPrinterManager.hasBluetoothPermissions()) return action()

        val activity = fragment.activity
        if (activity == null) {
            Log.w(TAG, "无法申请蓝牙权限：Fragment 未附加到 Activity")
            return
        }
        // Launch system permissions dialog
        pendingAction = action
        // The same registry key is reused for each request, so the previous launcher is
        // unregistered before a new one is registered.
        permissionLauncher?.unregister()
        permissionLauncher = activity.activityResultRegistry.register(
            PERMISSION_REQUEST_KEY,
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            permissionLauncher?.unregister()
            permissionLauncher = null
            // An empty result map, as when the dialog is dismissed, counts as not granted.
            val ok = result.isNotEmpty() && result.values.all { it }
            if (!ok) Log.w(TAG, "蓝牙权限被拒绝")
            // The field is cleared before the action is invoked, so an action that requests
            // permissions again can store a new pending action without it being wiped.
            val pending = pendingAction
            pendingAction = null
            pending?.invoke()
        }
        permissionLauncher?.launch(BluetoothPrinterManager.requiredPermissions()) // Ask for permissions
    }

    private var pendingAction: (() -> Unit)? = null
    private var permissionLauncher: ActivityResultLauncher<Array<String>>? = null

    // Reply with the saved device and its current connection state
    private fun handleConnect() {
        val address = prefs.getString("address", null)
        val name = prefs.getString("name", null)
        Log.d(TAG, "connect address: $address")
        // With no saved device, the web side gets no reply at all.
        if (address == null) {
            return
        }
        replyTo("connect", ConnectStatus(
            address = address,
            name = name,
            state = BluetoothPrinterManager.connectionState,
            ready = null
        ))
    }

    // Payload for connect device
    @Serializable
    private data class ConnectDeviceData(val address: String, val name: String)

    private fun handleConnectDevice(message: Message) {
        val data = message.data<ConnectDeviceData>() ?: return
        /**
         * The device is saved before connecting, so "connect" and onReady report it even while the
         * connection attempt is still running.
         */
        prefs.edit().putString("address", data.address).putString("name", data.name).apply()
        BluetoothPrinterManager.connect(data.address)
    }

    // Payload for disconnect device
    @Serializable
    private data class DisconnectDeviceData(val address: String)

    private fun handleDisconnectDevice(message: Message) {
        val data = message.data<DisconnectDeviceData>() ?: return
        /**
         * The saved device is forgotten before the disconnect finishes, whatever its result.
         */
        prefs.edit().remove("address").remove("name").apply()
        BluetoothPrinterManager.disconnect(data.address)
    }

    // Payload for send data
    @Serializable
    private data class SendData(val data: List<Int>)

    private fun handleSendData(message: Message) {
        val payload = message.data<SendData>() ?: return
        /**
         * toByte keeps only the low 8 bits, so 255 becomes -1 and 256 becomes 0.
         */
        val bytes = payload.data.map { it.toByte() }.toByteArray()
        BluetoothPrinterManager.send(bytes)
    }

    // Reply payloads (native -> web)
    @Serializable
    private data class ConnectResult(val success: Boolean)
    /**
     * handleConnect fills state and leaves ready null, while onReady fills ready and leaves state
     * null.
     */
    @Serializable
    private data class ConnectStatus(
        val address: String?,
        val name: String?,
        val state: String?,
        val ready: Boolean?
    )
    @Serializable
    private data class SearchResult(val device: DeviceInfo)
    @Serializable
    private data class SendResult(val success: Boolean, val error: String?)

    private fun registerManagerCallbacks() {
        // Route manager callbacks to this component
        callbackOwner = this
        BluetoothPrinterManager.onReady = { isReady ->
            val address = prefs.getString("address", null)
            val name = prefs.getString("name", null)
            replyTo("connect", ConnectStatus(
                address = address,
                name = name,
                state = null,
                ready = isReady
            ))
        }
        BluetoothPrinterManager.onDeviceFound = { replyTo("search", SearchResult(it)) }
        BluetoothPrinterManager.onConnected =    { ok -> replyTo("connect_device", ConnectResult(ok)) }
        BluetoothPrinterManager.onDisconnected = { ok -> replyTo("disconnect_device", ConnectResult(ok)) }
        BluetoothPrinterManager.onDataSent =    { result -> replyTo("send_data", SendResult(result.success, result.error)) }
        /**
         * The flag lives in the companion object, so the ready state is refreshed once per process
         * across all instances.
         */
        if (!didRefreshReadyOnce) {
            didRefreshReadyOnce = true
            BluetoothPrinterManager.refreshReadyState()
        }
    }

    override fun onStart() {
        super.onStart()
        // Re-bind manager callbacks to this component
        registerManagerCallbacks()
    }

    override fun onStop() {
        super.onStop()
        // The identity check stops an older instance that is stopping from clearing callbacks that
        // a newer, started instance has just bound.
        if (callbackOwner === this) {
            callbackOwner = null
            BluetoothPrinterManager.onReady = null
            BluetoothPrinterManager.onDeviceFound = null
            BluetoothPrinterManager.onConnected = null
            BluetoothPrinterManager.onDisconnected = null
            BluetoothPrinterManager.onDataSent = null
        }
    }

    private companion object {
        const val TAG = "BluetoothComponent"
        const val PERMISSION_REQUEST_KEY = "bluetooth_permissions"
        const val PREFS_NAME = "bluetooth"

        /**
         * Shared by every instance for the life of the process.
         */
        private var didRefreshReadyOnce = false
        /**
         * The instance whose lambdas are currently installed on the manager.
         */
        private var callbackOwner: BluetoothComponent? = null
    }
}
