/*
 * Bridges a web "start" message to a native barcode scan and replies to that same event with the
 * decoded text. onReceive routes the event to startScan. startScan needs an attached activity,
 * replies with a null value when there is no camera, and otherwise registers a one-shot result
 * launcher and opens the scanner. The result callback unregisters the launcher and encodes the
 * contents through the globally configured JSON converter.
 */
package com.valnorio.app.bridge

import android.content.pm.PackageManager
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import dev.fenlario.core.bridge.BridgeComponent
import dev.fenlario.core.bridge.BridgeComponentJsonTypeConverter
import dev.fenlario.core.bridge.BridgeDelegate
import dev.fenlario.core.bridge.KotlinXJsonConverter
import dev.fenlario.core.bridge.Message
import dev.fenlario.core.config.Fenlario
import dev.fenlario.navigation.destinations.FenlarioDestination
import kotlinx.serialization.Serializable

class ScanComponent(
    name: String,
    private val delegate: BridgeDelegate<FenlarioDestination>
) : BridgeComponent<FenlarioDestination>(name, delegate) {

    companion object {
        private const val TAG = "ScanComponent"
    }

    /**
     * Read on each access, so it follows whatever fragment the delegate's destination holds at
     * that moment.
     */
    private val fragment: Fragment
        get() = delegate.destination.fragment

    override fun onReceive(message: Message) {
        when (message.event) {
            "start" -> startScan()
            else -> Log.w(TAG, "Unknown event for message: $message")
        }
    }

    private fun startScan() {
        // Without an attached activity the call returns and no reply is sent.
        val activity = fragment.activity ?: return

        if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            replyTo("start", "{\"value\":null}")
            return
        }

        // Registering straight on the registry, with no lifecycle owner, is allowed at any time
        // but leaves unregistering to the callback.
        val registry = activity.activityResultRegistry
        // The timestamp gives each scan its own registry key.
        val key = "scan_${System.currentTimeMillis()}"

        // lateinit lets the callback refer to its own launcher.
        lateinit var launcher: ActivityResultLauncher<ScanOptions>
        launcher = registry.register(key, ScanContract()) { result ->
            launcher.unregister()
            val contents = result.contents
            // A cancelled scan has no contents and gets no reply
            if (contents != null) {
                val reply = ScanReply(contents)
                // A KotlinXJsonConverter uses the generated serializer and any other
                // BridgeComponentJsonTypeConverter gets the class. Any other converter, or none at
                // all, throws inside the result callback.
                val json = Fenlario.config.jsonConverter?.let { converter ->
                    if (converter is KotlinXJsonConverter) {
                        converter.json.encodeToString(ScanReply.serializer(), reply)
                    } else if (converter is BridgeComponentJsonTypeConverter) {
                        converter.toJson(reply, ScanReply::class.java)
                    } else {
                        throw IllegalStateException("The configured json converter must implement a BridgeComponentJsonTypeConverter or use the provided KotlinXJsonConverter.")
                    }
                } ?: throw IllegalArgumentException("A Fenlario.config.jsonConverter must be set to encode or decode json")
                replyTo("start", json)
            }
        }

        val options = ScanOptions().apply {
            setDesiredBarcodeFormats(
                ScanOptions.QR_CODE,
                ScanOptions.EAN_13,
                ScanOptions.EAN_8,
                ScanOptions.CODE_128,
                ScanOptions.CODE_39,
                ScanOptions.UPC_E,
                ScanOptions.PDF_417
            )
            setPrompt("")
            setBeepEnabled(true)
            setOrientationLocked(false)
        }

        launcher.launch(options)
    }

    /**
     * Encodes as {"value":...}, the same shape as the no-camera reply.
     */
    @Serializable
    private data class ScanReply(val value: String)
}
