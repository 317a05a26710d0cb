// Stands in for the Fenlario web framework (dev.fenlario.core), which no registry serves.
package dev.fenlario.core.logging

import android.util.Log

enum class FenlarioLogLevel(val priority: Int) {
    DEBUG(Log.DEBUG),
    WARN(Log.WARN),
}

/** Writes through android.util.Log the messages at and above [logLevel]. */
class FenlarioLogger {
    var logLevel = FenlarioLogLevel.WARN

    fun debug(message: String) = log(FenlarioLogLevel.DEBUG, message)

    fun warn(message: String) = log(FenlarioLogLevel.WARN, message)

    private fun log(level: FenlarioLogLevel, message: String) {
        if (level.priority >= logLevel.priority) Log.println(level.priority, "Fenlario", message)
    }
}
