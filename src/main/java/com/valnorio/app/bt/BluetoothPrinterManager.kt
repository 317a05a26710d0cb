/*
 * Manages one BLE printer link: scanning for named devices, connecting over GATT, and sending byte
 * arrays with credit-based flow control. A connect negotiates the MTU, discovers services, then
 * enables notifications on the notify characteristic; the printer answers with credit grants and
 * packet-size reports. Each send() is split into packets queued in sendQueue, with one PendingSend
 * session per call; only one packet is in flight, and each successful write spends one credit.
 * Connection, queue and credit state are shared between public calls and GATT callbacks, so queue
 * fields are guarded by flowLock. Every listener is delivered through dispatchOnMain.
 */
package com.valnorio.app.bt

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.UUID

/**
 * A singleton, so there is one GATT link and one send queue per process; initialize() must run
 * before anything reads bluetoothAdapter or registers receivers.
 */
object BluetoothPrinterManager {

    private const val TAG = "BluetoothPrinterManager"

    /** 连接超时（毫秒），超时后 GATT.connect() 未回调则视为连接失败 */
    private const val CONNECT_TIMEOUT_MS = 30000L
    /** 扫描持续时间（毫秒） */
    private const val SCAN_DURATION_MS = 5000L
    /** 默认数据包大小（MTU 协商失败时的兜底）：ATT_MTU 23 - 3 = 20 */
    private const val DEFAULT_PACKET_SIZE = 20
    /** 期望的 MTU，实际结果以设备回复为准（会导致 packetSize = MTU - 3） */
    private const val REQUEST_MTU = 247
    /** Credits 等待超时（毫秒），启用 FF03 通知后若 5 秒内未收到 Credits 则记录警告 */
    private const val CREDITS_TIMEOUT_MS = 5000L

    /**
     * The service must expose both the write and the notify characteristic, or
     * onServicesDiscovered rejects the device.
     */
    private val SERVICE_UUID = UUID.fromString("0000FF00-0000-1000-8000-00805F9B34FB")
    private val WRITE_CHAR_UUID = UUID.fromString("0000FF02-0000-1000-8000-00805F9B34FB")
    private val NOTIFY_CHAR_UUID = UUID.fromString("0000FF03-0000-1000-8000-00805F9B34FB")
    /**
     * Standard Client Characteristic Configuration descriptor, written to make the peripheral send
     * FF03 notifications.
     */
    private val CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")

    /** FF03 通知首字节：0x01 = Credits（credit-based 流控额度），0x02 = 包大小通知 */
    private const val NOTIFY_TYPE_CREDITS: Byte = 0x01
    private const val NOTIFY_TYPE_MTU: Byte = 0x02

    /**
     * Application context only, so the singleton holds no Activity.
     */
    private lateinit var appContext: Context

    /**
     * Main-thread handler used for the scan, connect and credits timers and for posting listener
     * calls.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Computed once on first access; if the system service or adapter is missing, null is cached
     * and every later operation bails out.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        appContext.getSystemService(BluetoothManager::class.java)?.adapter
    }
    /**
     * Devices seen in the current scan, deduplicated by address; connect() prefers these over
     * getRemoteDevice.
     */
    private val discoveredDevices = mutableListOf<BluetoothDevice>()
    /**
     * Non-null from connectGatt until closeGatt; send and flushQueue treat null as not connected.
     */
    private var gatt: BluetoothGatt? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * True only between connectGatt and the first connection callback or the timeout, letting a
     * failed attempt report onConnected(false) rather than onDisconnected.
     */
    private var connectInProgress = false
    /**
     * Volatile because stopScan may run from the timer, the state receiver or connect.
     */
    @Volatile
    private var isScanning = false
    /**
     * Guards against registering the adapter-state receiver more than once.
     */
    private var stateReceiver: BroadcastReceiver? = null

    // ==================== Credit-based 流控状态 ====================
    //  打印机使用自定义的 FF0x 特征：
    //    1) FF02（Write No Response）按 packetSize 拆包写入；
    //    2) FF03（Notify）下发 Credits（可发送的包数量）以及包大小通知；
    //  写入串行化，每写完一包消耗一个 credit，由 onDataSent 回调表示整次发送完成。
    private val flowLock = Any()
    /** 当前数据包最大长度，默认 20 兜底；由 onMtuChanged 或 FF03 通知更新 */
    @Volatile
    private var packetSize: Int = DEFAULT_PACKET_SIZE
    /** 是否已获得协商后的包大小 */
    private var mtuNegotiated = false
    /** 当前可用的 credits 额度 */
    private var credits = 0
    /** 是否已从 FF03 收到首个 Credits 通知 */
    private var creditsReceived = false
    /** 待下发的数据包队列 */
    private val sendQueue = ArrayDeque<ByteArray>()
    /** Credits 等待超时 Runnable：5 秒内未收到首个 Credits 则记录警告 */
    private val creditsTimeoutRunnable = Runnable {
        // Only logs; a missing credit grant does not disconnect or fail queued sends, which simply
        // wait for credits.
        if (!creditsReceived) {
            Log.w(TAG, "启用 FF03 通知 ${CREDITS_TIMEOUT_MS}ms 后仍未收到 Credits，请检查打印机连接")
        }
    }
    /** 待完成的发送会话（一次 send 调用 = 一个会话，可能拆分为多包） */
    private val pendingSends = ArrayDeque<PendingSend>()
    /**
     * True while one packet write is outstanding; flushQueue refuses to start another until
     * onCharacteristicWrite or failPendingSends clears it.
     */
    private var isWriting = false

    /**
     * remaining counts this send() call's packets not yet acknowledged; sessions and packets are
     * both FIFO, so the head session owns the head packets.
     */
    private class PendingSend(var remaining: Int)

    // ==================== 回调 ====================

    var onReady: ((Boolean) -> Unit)? = null
    /**
     * Listeners may be replaced at any time; each is read when the posted block runs, not when it
     * is queued.
     */
    var onDeviceFound: ((DeviceInfo) -> Unit)? = null
    var onConnected: ((Boolean) -> Unit)? = null
    var onDisconnected: ((Boolean) -> Unit)? = null
    /**
     * Called once per send() call: success after its last packet is written, failure if the link
     * drops or any write fails.
     */
    var onDataSent: ((SendResultData) -> Unit)? = null

    // ==================== 初始化 ====================

    fun initialize(context: Context) {
        // Calling initialize again only refreshes the context; the receiver guard keeps a single
        // registration.
        appContext = context.applicationContext
        registerStateReceiver()
    }

    private fun registerStateReceiver() {
        if (stateReceiver != null) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A missing intent or extra yields null and the broadcast is ignored.
                val state = intent?.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) ?: return
                when (state) {
                    BluetoothAdapter.STATE_ON -> {
                        refreshReadyState()
                    }
                    // Adapter off: stop any scan and tear down the link; disconnect reports
                    // onDisconnected(true) at once if there is no GATT.
                    BluetoothAdapter.STATE_OFF -> {
                        stopScan()
                        disconnect("")
                    }
                }
            }
        }
        appContext.registerReceiver(
            receiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        )
        stateReceiver = receiver
    }

    // ==================== 就绪状态 ====================

    fun refreshReadyState() {
        // Reports only the ready case; when permissions are missing or the adapter is off, no
        // callback fires.
        if (!hasBluetoothPermissions()) return
        val adapter = bluetoothAdapter ?: return
        if (adapter.isEnabled) {
            dispatchOnMain { onReady?.invoke(true) }
        }
    }

    // ==================== 扫描 ====================

    private val stopScanRunnable = Runnable { stopScan() }

    /**
     * Results are reported once per address per scan; unnamed devices and devices whose name read
     * throws are skipped.
     */
    private val scanCallback = object : ScanCallback() {
        @SuppressLint("MissingPermission")
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            // 只收集带名称的 BLE 设备
            val deviceName = runCatching { device.name }.getOrNull() ?: return
            // Linear search by address; a device already listed is not re-reported even if its
            // name changes.
            if (discoveredDevices.none { it.address == device.address }) {
                discoveredDevices.add(device)
                dispatchOnMain {
                    onDeviceFound?.invoke(DeviceInfo(deviceName, device.address))
                }
            }
        }
    }

    /**
     * Restarts the scan: clears results, stops a running scan and its timer, then scans for
     * SCAN_DURATION_MS before stopScan runs automatically.
     */
    fun startScan() {
        val scanner = bluetoothAdapter?.bluetoothLeScanner
        if (scanner == null || !hasBluetoothPermissions()) {
            Log.w(TAG, "无法扫描：蓝牙不可用或缺少权限")
            return
        }
        // 开始新扫描前清空历史结果
        discoveredDevices.clear()
        // 停止任何已有的扫描
        stopScan()
        try {
            @Suppress("MissingPermission")
            scanner.startScan(scanCallback)
            // Set only after startScan returns; if it throws IllegalStateException the flag stays
            // false and no timer is armed.
            isScanning = true
            handler.postDelayed(stopScanRunnable, SCAN_DURATION_MS)
        } catch (e: IllegalStateException) {
            Log.w(TAG, "启动扫描失败", e)
        }
    }

    private fun stopScan() {
        // Returns early when no scan is recorded, so repeated calls are harmless.
        if (!isScanning) return
        isScanning = false
        handler.removeCallbacks(stopScanRunnable)
        // The flag and timer are cleared even when permission is gone, so a later startScan begins
        // fresh.
        if (!hasBluetoothPermissions()) return
        runCatching {
            @Suppress("MissingPermission")
            bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
        }
    }

    // ==================== 连接 / 断开 ====================

    fun connect(address: String) {
        // Any failure before connectGatt reports onConnected(false) without touching the existing
        // link.
        val adapter = bluetoothAdapter
        if (adapter == null || !hasBluetoothPermissions()) {
            dispatchOnMain { onConnected?.invoke(false) }
            return
        }
        // Reuses the scanned object when available; otherwise getRemoteDevice is tried and an
        // invalid address becomes null via runCatching.
        @Suppress("MissingPermission")
        val scannedDevice = discoveredDevices.find { it.address == address }
        @Suppress("MissingPermission")
        val device = scannedDevice ?: runCatching { adapter.getRemoteDevice(address) }.getOrNull()
        if (device == null) {
            dispatchOnMain { onConnected?.invoke(false) }
            return
        }
        // 若有活跃的 GATT 连接，先停止扫描和断开旧连接
        stopScan()
        // The old GATT is closed and the flow state is reset before the new connect. Closing stops
        // its callbacks, so leftover sessions fail here and a link that was up reports its disconnect.
        val hadLink = gatt != null && !connectInProgress
        closeGatt()
        // Failing sessions must come before resetFlowControl, which clears pendingSends silently.
        failPendingSends("连接已断开")
        resetFlowControl()
        if (hadLink) dispatchOnMain { onDisconnected?.invoke(true) }
        // 仅对未在本次扫描中发现的设备启用 autoConnect
        val withAutoConnect = scannedDevice == null
        // autoConnect is true only for devices not found in this scan, letting the stack wait for
        // an unseen printer; the timeout still ends the attempt.
        connectInProgress = true
        connectionState = "connecting"
        Log.d(TAG, "连接设备 $address（autoConnect=$withAutoConnect, transport=LE）")
        @Suppress("MissingPermission")
        gatt = device.connectGatt(appContext, withAutoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE)
        // 超时保护：连接过久未回调则视为失败
        handler.removeCallbacks(connectTimeoutRunnable)
        // Any previous timer was removed above, so only the newest attempt can time out.
        handler.postDelayed(connectTimeoutRunnable, CONNECT_TIMEOUT_MS)
    }

    /**
     * Runs only if no connection callback cleared connectInProgress within CONNECT_TIMEOUT_MS; the
     * GATT is closed and onConnected(false) is reported.
     */
    private val connectTimeoutRunnable = Runnable {
        if (connectInProgress) {
            Log.w(TAG, "连接超时（${CONNECT_TIMEOUT_MS}ms），取消连接")
            connectInProgress = false
            connectionState = "disconnected"
            closeGatt()
            dispatchOnMain { onConnected?.invoke(false) }
        }
    }

    /**
     * The address is not consulted; the current link is disconnected. Cleanup and the listener
     * call happen in the STATE_DISCONNECTED callback, except when there is no GATT.
     */
    fun disconnect(address: String) {
        val currentGatt = gatt ?: run {
            dispatchOnMain { onDisconnected?.invoke(true) }
            return
        }
        connectionState = "disconnecting"
        @Suppress("MissingPermission")
        currentGatt.disconnect()
    }

    /**
     * Usable only after service discovery has set writeCharacteristic; before that, even a
     * "connected" link reports failure.
     */
    fun send(bytes: ByteArray) {
        val currentGatt = gatt
        val ch = writeCharacteristic
        if (currentGatt == null || ch == null || connectionState != "connected") {
            dispatchOnMain {
                onDataSent?.invoke(SendResultData(false, "未连接设备"))
            }
            return
        }
        // Empty input succeeds immediately without creating a session or spending credits.
        if (bytes.isEmpty()) {
            dispatchOnMain { onDataSent?.invoke(SendResultData(true, null)) }
            return
        }
        // Clamped to at least 1 so the loop always advances; a zero packet size from an FF03
        // report would otherwise never move offset.
        val size = packetSize.coerceAtLeast(1)
        synchronized(flowLock) {
            var offset = 0
            var packetCount = 0
            while (offset < bytes.size) {
                // Example with packetSize 20 and 45 bytes: slices 0..20, 20..40, 40..45, so
                // packetCount is 3 and the session waits for 3 acknowledged writes.
                val end = (offset + size).coerceAtMost(bytes.size)
                sendQueue.addLast(bytes.copyOfRange(offset, end))
                packetCount++
                offset = end
            }
            pendingSends.addLast(PendingSend(packetCount))
            Log.d(TAG, "入队 ${bytes.size} 字节（$packetCount 包，packetSize=$size，credits=$credits）")
        }
        // Starts writing at once if credits are available; otherwise packets wait for a credits
        // notification.
        flushQueue()
    }

    /** 尝试下发队列中的下一包：无 credits 返回（等待 Credits 通知），单发一包不等待响应 */
    private fun flushQueue() {
        // Values are captured under the lock but the GATT write is issued outside it.
        val currentGatt: BluetoothGatt
        val ch: BluetoothGattCharacteristic
        val data: ByteArray
        synchronized(flowLock) {
            // Only one packet may be outstanding; the next flush comes from onCharacteristicWrite.
            if (isWriting) return
            if (connectionState != "connected") return
            currentGatt = gatt ?: return
            ch = writeCharacteristic ?: return
            if (sendQueue.isEmpty()) return
            // With zero credits the queue stalls until an FF03 credits notification calls
            // flushQueue again.
            if (credits <= 0) {
                Log.d(TAG, "credits 耗尽，挂起发送（队列剩余 ${sendQueue.size} 包）")
                return
            }
            // The packet stays at the head so the write callback removes exactly the packet that
            // was sent.
            data = sendQueue.first()   // 保留在队列头部，写入回调成功后再移除
            isWriting = true
        }
        val started = writeNoResponse(currentGatt, ch, data)
        // A write the stack refuses fails every pending session and clears the queue, not just the
        // current packet.
        if (!started) {
            Log.w(TAG, "写入发起失败")
            failPendingSends("写入失败")
        }
    }

    /**
     * Returns whether the stack accepted the write; the outcome arrives later in
     * onCharacteristicWrite.
     */
    @SuppressLint("MissingPermission")
    private fun writeNoResponse(g: BluetoothGatt, ch: BluetoothGattCharacteristic, data: ByteArray): Boolean {
        // API 33 and later pass the bytes directly and return a status code; older versions set
        // the value on the characteristic and return a boolean.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeCharacteristic(ch, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) ==
                BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION")
            ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            @Suppress("DEPRECATION")
            ch.value = data
            @Suppress("DEPRECATION")
            g.writeCharacteristic(ch)
        }
    }

    /** 写入失败/断连时结束所有挂起的发送会话，通过 onDataSent 返回失败 */
    private fun failPendingSends(error: String) {
        // Clears state under the lock, then reports one failure per dropped session outside it.
        val count: Int
        synchronized(flowLock) {
            sendQueue.clear()
            isWriting = false
            count = pendingSends.size
            pendingSends.clear()
        }
        if (count > 0) {
            dispatchOnMain {
                // Example: two send() calls pending when the link drops produce two
                // onDataSent(false, error) calls in order.
                repeat(count) { onDataSent?.invoke(SendResultData(false, error)) }
            }
        }
    }

    /** 重置流控状态（断开/新连接时调用） */
    private fun resetFlowControl() {
        // Clears sessions without reporting them, so callers that need failure callbacks run
        // failPendingSends first.
        synchronized(flowLock) {
            sendQueue.clear()
            pendingSends.clear()
            isWriting = false
            credits = 0
        }
        creditsReceived = false
        mtuNegotiated = false
        packetSize = DEFAULT_PACKET_SIZE
        writeCharacteristic = null
        notifyCharacteristic = null
        // Cancels the credits warning so it cannot fire for a link that has gone.
        handler.removeCallbacks(creditsTimeoutRunnable)
    }

    // ==================== GATT 配置 ====================

    @SuppressLint("MissingPermission")
    private fun enableFlowControlNotifications(g: BluetoothGatt, ch: BluetoothGattCharacteristic) {
        // 启用 FF03 通知，并启动 Credits 等待计时器
        if (!g.setCharacteristicNotification(ch, true)) {
            // If either step fails, notifications stay off, no credits arrive, and the credits
            // timer is not armed, so no warning is logged.
            Log.w(TAG, "setCharacteristicNotification(FF03) 失败")
            return
        }
        val descriptor = ch.getDescriptor(CCC_DESCRIPTOR_UUID)
        if (descriptor == null) {
            Log.w(TAG, "FF03 缺少 CCC descriptor，无法启用通知")
            return
        }
        // Writing ENABLE_NOTIFICATION_VALUE to the CCC descriptor tells the printer to start
        // sending FF03 notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        } else {
            @Suppress("DEPRECATION")
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            @Suppress("DEPRECATION")
            g.writeDescriptor(descriptor)
        }
        // Restarting the timer means only the most recent enable is measured.
        handler.removeCallbacks(creditsTimeoutRunnable)
        handler.postDelayed(creditsTimeoutRunnable, CREDITS_TIMEOUT_MS)
    }

    // ==================== GATT 回调 ====================

    private val gattCallback = object : BluetoothGattCallback() {
        // A callback within the connect timeout cancels it, whatever the new state.
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            Log.d(TAG, "onConnectionStateChange: status=$status, newState=$newState")
            handler.removeCallbacks(connectTimeoutRunnable)
            when (newState) {
                BluetoothGatt.STATE_CONNECTED -> {
                    connectInProgress = false
                    connectionState = "connected"
                    // 先请求更大的 MTU；真正开始枚举服务在 onMtuChanged 回调里触发，
                    // 这样能在服务发现前拿到协商后的 packetSize
                    Log.d(TAG, "请求 MTU=${REQUEST_MTU}")
                    // Service discovery follows from onMtuChanged; if the MTU request cannot be
                    // issued, discovery starts here instead so setup still proceeds.
                    val started = @Suppress("MissingPermission") g.requestMtu(REQUEST_MTU)
                    if (!started) {
                        Log.w(TAG, "requestMtu 发起失败，直接枚举服务")
                        @Suppress("MissingPermission")
                        g.discoverServices()
                    }
                    // Fires before services are discovered, so send() can still report "not
                    // connected" until writeCharacteristic is set.
                    dispatchOnMain { onConnected?.invoke(true) }
                }
                // Handles both a failed connect attempt and the loss of an established link; the
                // order matters because resetFlowControl would drop sessions unreported.
                BluetoothGatt.STATE_DISCONNECTED -> {
                    val wasConnecting = connectInProgress
                    val previousState = connectionState
                    connectInProgress = false
                    connectionState = "disconnected"
                    failPendingSends("连接已断开")
                    resetFlowControl()
                    closeGatt()
                    // A failed attempt is reported as onConnected(false); a drop from any other
                    // non-disconnected state is reported as onDisconnected(true).
                    if (wasConnecting) {
                        dispatchOnMain { onConnected?.invoke(false) }
                    } else if (previousState != "disconnected") {
                        dispatchOnMain { onDisconnected?.invoke(true) }
                    }
                }
            }
        }

        // Example: a reply of 247 gives packetSize 244; a reply of 23 gives 20; anything below 23
        // is raised to 20.
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                packetSize = (mtu - 3).coerceAtLeast(DEFAULT_PACKET_SIZE)
                mtuNegotiated = true
                Log.d(TAG, "MTU 协商成功：mtu=$mtu, packetSize=$packetSize")
            } else {
                Log.w(TAG, "MTU 协商失败（status=$status），保持默认包大小 $DEFAULT_PACKET_SIZE")
            }
            // MTU 回调后开始枚举服务
            @Suppress("MissingPermission")
            g.discoverServices()
        }

        // The status is not checked; the result depends only on whether the three UUIDs are
        // present.
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val service = g.getService(SERVICE_UUID)
            val write = service?.getCharacteristic(WRITE_CHAR_UUID)
            val notify = service?.getCharacteristic(NOTIFY_CHAR_UUID)
            if (service == null || write == null || notify == null) {
                Log.w(TAG, "GATT 枚举不完整（ff00=${service != null}, ff02=${write != null}, ff03=${notify != null}），判定非目标设备，断开连接")
                // Rejecting the device goes through the normal disconnect callback, so the caller
                // sees onDisconnected(true) after its earlier onConnected(true).
                g.disconnect()
                return
            }
            writeCharacteristic = write
            notifyCharacteristic = notify
            // 启用 FF03 通知：监听 Credits（credit-based 流控额度）与包大小通知
            enableFlowControlNotifications(g, notify)
        }

        // The head packet is removed and its credit spent only after this callback, which then
        // flushes the next packet.
        override fun onCharacteristicWrite(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            // A failed status ends every pending session, not only the one this packet belonged
            // to.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "写入失败，状态码: $status")
                failPendingSends("写入失败，状态码: $status")
                return
            }
            // 一包下发完成：扣减 credit、移除队列头，推进当前发送会话
            synchronized(flowLock) {
                // The credit count is clamped at zero so it never goes negative.
                credits = (credits - 1).coerceAtLeast(0)
                if (sendQueue.isNotEmpty()) sendQueue.removeFirst()
                isWriting = false
                // When the head session reaches zero remaining, its single success callback is
                // posted and the next session moves to the head.
                val session = pendingSends.firstOrNull()
                if (session != null) {
                    session.remaining--
                    if (session.remaining <= 0) {
                        pendingSends.removeFirst()
                        dispatchOnMain { onDataSent?.invoke(SendResultData(true, null)) }
                    }
                }
            }
            // Called outside the lock; flushQueue takes it again itself.
            flushQueue()
        }

        // This two-argument form reads the value from the characteristic; the value-passing
        // overload is not overridden here.
        @Deprecated("Deprecated in Java")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            // FF03 通知：
            //   0x01 [credits] —— 流控额度
            //   0x02 [lo][hi] —— 设备上报的包大小，直接作为 packetSize
            if (characteristic.uuid != NOTIFY_CHAR_UUID) return
            val value = characteristic.value ?: return
            if (value.isEmpty()) return
            // The first byte selects the message type; unknown types and too-short messages are
            // ignored.
            when (value[0]) {
                NOTIFY_TYPE_MTU -> {
                    if (value.size >= 3) {
                        // Little-endian 16-bit value: bytes 0x02 0xF4 0x00 give 244, used as the
                        // packet size with no floor, unlike onMtuChanged.
                        val mtu = (value[1].toInt() and 0xFF) or
                            ((value[2].toInt() and 0xFF) shl 8)
                        packetSize = mtu
                        mtuNegotiated = true
                        Log.d(TAG, "FF03 MTU 通知：packetSize=$mtu")
                    }
                }
                NOTIFY_TYPE_CREDITS -> {
                    if (value.size >= 2) {
                        // Unsigned byte, so 0xFF grants 255 credits; grants add to any unspent
                        // credits.
                        val n = value[1].toInt() and 0xFF
                        val wasFirst = !creditsReceived
                        creditsReceived = true
                        handler.removeCallbacks(creditsTimeoutRunnable)
                        synchronized(flowLock) { credits += n }
                        if (wasFirst) Log.d(TAG, "收到首个 Credits（+$n），开始下发数据")
                        // New credits resume a stalled queue immediately.
                        flushQueue()
                    }
                }
            }
        }
    }

    /**
     * Runs the block inline on the main thread, otherwise posts it, so listeners always run on the
     * main thread, inline when called from it.
     */
    private fun dispatchOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            handler.post(block)
        }
    }

    /**
     * Exceptions from close are swallowed and the field is cleared regardless, so later calls see
     * no GATT.
     */
    private fun closeGatt() {
        val g = gatt ?: return
        @Suppress("MissingPermission")
        runCatching { g.close() }
        gatt = null
    }

    // ==================== 连接状态 ====================

    @Volatile
    var connectionState: String = "disconnected"
        /**
         * Written only by this object: "connecting" in connect, "connected" and "disconnected" in
         * callbacks or the timeout, "disconnecting" in disconnect.
         */
        private set

    // ==================== 权限工具 ====================

    fun requiredPermissions(): Array<String> {
        // API 31 and later need the runtime scan and connect permissions; older versions need fine
        // location for BLE scanning.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    fun hasBluetoothPermissions(): Boolean {
        // Returns false before initialize(), so permission checks are safe to call early.
        if (!this::appContext.isInitialized) return false
        return requiredPermissions().all {
            ContextCompat.checkSelfPermission(appContext, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    // ==================== 工具方法（用于日志） ====================

    private fun propertiesToString(characteristic: BluetoothGattCharacteristic): String {
        // Builds a label such as "WRITE_NO_RESPONSE|NOTIFY" from the property bits; returns an
        // empty string when none of the four are set.
        val props = mutableListOf<String>()
        if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0) {
            props.add("WRITE")
        }
        if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) {
            props.add("WRITE_NO_RESPONSE")
        }
        if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ != 0) {
            props.add("READ")
        }
        if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
            props.add("NOTIFY")
        }
        return props.joinToString("|")
    }

}
