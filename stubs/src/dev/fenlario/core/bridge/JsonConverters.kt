// Stands in for the Fenlario web framework (dev.fenlario.core), which no registry serves.
package dev.fenlario.core.bridge

import dev.fenlario.core.config.Fenlario
import kotlinx.serialization.json.Json

/** The kinds of converter that Fenlario.config.jsonConverter takes. */
sealed class BridgeComponentJsonConverter

/** Converts @Serializable classes with kotlinx-serialization. */
class KotlinXJsonConverter : BridgeComponentJsonConverter() {
    val json = Json { ignoreUnknownKeys = true }
}

/** A converter that works from the Java class of the data. */
abstract class BridgeComponentJsonTypeConverter : BridgeComponentJsonConverter() {
    abstract fun <T> toObject(jsonData: String, type: Class<T>): T?

    abstract fun <T> toJson(data: T, type: Class<T>): String
}

@PublishedApi
internal inline fun <reified T : Any> encodeWithConfiguredConverter(data: T): String =
    when (val converter = Fenlario.config.jsonConverter) {
        is KotlinXJsonConverter -> converter.json.encodeToString(data)
        is BridgeComponentJsonTypeConverter -> converter.toJson(data, T::class.java)
        null -> throw IllegalStateException(NO_CONVERTER)
    }

@PublishedApi
internal inline fun <reified T : Any> decodeWithConfiguredConverter(jsonData: String): T? =
    when (val converter = Fenlario.config.jsonConverter) {
        is KotlinXJsonConverter -> runCatching { converter.json.decodeFromString<T>(jsonData) }.getOrNull()
        is BridgeComponentJsonTypeConverter -> runCatching { converter.toObject(jsonData, T::class.java) }.getOrNull()
        null -> throw IllegalStateException(NO_CONVERTER)
    }

@PublishedApi
internal const val NO_CONVERTER = "A Fenlario.config.jsonConverter must be set to encode or decode json"
