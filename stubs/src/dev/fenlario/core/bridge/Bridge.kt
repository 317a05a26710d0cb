// Stands in for the Fenlario web framework (dev.fenlario.core), which no registry serves.
package dev.fenlario.core.bridge

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import dev.fenlario.core.config.Fenlario
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** A message from the page to the component registered under [component]. */
data class Message(
    val id: String,
    val component: String,
    val event: String,
    val jsonData: String,
) {
    /** The data, decoded with the configured converter; null when it doesn't decode. */
    inline fun <reified T : Any> data(): T? = decodeWithConfiguredConverter(jsonData)
}

class BridgeComponentFactory<D, out C : BridgeComponent<D>>(
    val name: String,
    private val creator: (name: String, delegate: BridgeDelegate<D>) -> C,
) {
    fun create(delegate: BridgeDelegate<D>): C = creator(name, delegate)
}

/**
 * The bridge components of one destination, each created once, from the factory of its name, by
 * the first message to it.
 */
class BridgeDelegate<D>(
    val destination: D,
    private val factories: List<BridgeComponentFactory<D, BridgeComponent<D>>>,
) {
    /** The bridge of the web view that shows this destination's page. */
    var bridge: Bridge? = null
    private val components = mutableMapOf<String, BridgeComponent<D>>()

    fun onStart() = components.values.forEach { it.onStart() }

    fun onStop() = components.values.forEach { it.onStop() }

    internal fun receive(message: Message) {
        val component = components[message.component]
            ?: factories.firstOrNull { it.name == message.component }?.create(this)
                ?.also { components[message.component] = it }
        if (component == null) {
            Fenlario.config.logger.warn("No bridge component is registered for $message")
            return
        }
        component.didReceive(message)
    }

    internal fun reply(message: Message): Boolean = bridge?.reply(message) ?: false
}

/**
 * The JavaScript interface of one web view: the page posts its messages (JSON with id, component,
 * event and data) to [postMessage], and replies go back through [PAGE_RECEIVER].
 */
class Bridge(private val webView: WebView) {
    var delegate: BridgeDelegate<*>? = null
    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun postMessage(json: String) {
        main.post { receive(json) }
    }

    private fun receive(json: String) {
        val message = runCatching {
            val fields = Json.parseToJsonElement(json).jsonObject
            Message(
                id = fields.getValue("id").jsonPrimitive.content,
                component = fields.getValue("component").jsonPrimitive.content,
                event = fields.getValue("event").jsonPrimitive.content,
                jsonData = fields["data"]?.toString() ?: "{}",
            )
        }.getOrElse {
            Fenlario.config.logger.warn("Bridge message not read: $json")
            return
        }
        Fenlario.config.logger.debug("Bridge received $message")
        delegate?.receive(message) ?: Fenlario.config.logger.warn("No destination for $message")
    }

    internal fun reply(message: Message): Boolean {
        val json = buildJsonObject {
            put("id", message.id)
            put("component", message.component)
            put("event", message.event)
            put("data", Json.parseToJsonElement(message.jsonData))
        }
        webView.evaluateJavascript("$PAGE_RECEIVER($json)", null)
        return true
    }

    companion object {
        /** The name under which the page finds the interface. */
        const val NAME = "FenlarioNative"
        const val PAGE_RECEIVER = "window.FenlarioBridge.receive"
    }
}
