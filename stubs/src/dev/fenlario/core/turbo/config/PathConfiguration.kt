// Stands in for the Fenlario web framework (dev.fenlario.core), which no registry serves.
package dev.fenlario.core.turbo.config

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import dev.fenlario.core.config.Fenlario
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * The app's path configuration: `settings` (any JSON, as Kotlin lists, maps and values) and `rules`,
 * each with regular-expression `patterns` matched against a location's path and the `properties`
 * that apply there.
 */
class PathConfiguration {
    data class Location(
        val assetFilePath: String? = null,
        val remoteFileUrl: String? = null,
    )

    private class Rule(val patterns: List<Regex>, val properties: Map<String, Any?>)

    var settings: Map<String, Any?> = emptyMap()
        private set
    private var rules: List<Rule> = emptyList()

    fun load(context: Context, location: Location) {
        location.assetFilePath?.let { path ->
            use(context.assets.open(path).bufferedReader().use { it.readText() })
        }
        val url = location.remoteFileUrl ?: return
        val main = Handler(Looper.getMainLooper())
        thread(isDaemon = true, name = "path-configuration") {
            runCatching { download(url) }
                .onSuccess { json -> main.post { runCatching { use(json) }.onFailure { warn(url, it) } } }
                .onFailure { warn(url, it) }
        }
    }

    /** The properties of every rule that matches the location's path, later rules winning. */
    fun properties(location: String): Map<String, Any?> {
        val path = Uri.parse(location).path ?: location
        return rules
            .filter { rule -> rule.patterns.any { it.containsMatchIn(path) } }
            .fold(emptyMap()) { properties, rule -> properties + rule.properties }
    }

    /** Takes a file only when it parses whole, so a bad one keeps what was loaded before. */
    private fun use(json: String) {
        val file = Json.parseToJsonElement(json).jsonObject
        val newRules = file["rules"]?.jsonArray.orEmpty().map { element ->
            val rule = element.jsonObject
            Rule(
                patterns = rule["patterns"]?.jsonArray.orEmpty().map { Regex((it as JsonPrimitive).content) },
                properties = rule["properties"]?.jsonObject?.mapValues { it.value.toValue() }.orEmpty(),
            )
        }
        settings = file["settings"]?.jsonObject?.mapValues { it.value.toValue() }.orEmpty()
        rules = newRules
    }

    private fun download(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        try {
            check(connection.responseCode == HttpURLConnection.HTTP_OK) { "HTTP ${connection.responseCode}" }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun warn(url: String, error: Throwable) {
        Fenlario.config.logger.warn("Path configuration $url not used: $error")
    }

    private fun JsonElement.toValue(): Any? = when (this) {
        is JsonNull -> null
        is JsonObject -> mapValues { it.value.toValue() }
        is JsonArray -> map { it.toValue() }
        is JsonPrimitive -> if (isString) content else booleanOrNull ?: longOrNull ?: doubleOrNull
    }

    private companion object {
        const val TIMEOUT_MS = 10_000
    }
}
