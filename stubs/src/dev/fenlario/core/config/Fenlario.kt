// Stands in for the Fenlario web framework (dev.fenlario.core), which no registry serves.
package dev.fenlario.core.config

import android.content.Context
import dev.fenlario.core.bridge.BridgeComponentJsonConverter
import dev.fenlario.core.logging.FenlarioLogger
import dev.fenlario.core.turbo.config.PathConfiguration

object Fenlario {
    val config = FenlarioConfig()

    /** Reads the asset file at once, then the remote file in the background. */
    fun loadPathConfiguration(context: Context, location: PathConfiguration.Location) {
        config.pathConfiguration.load(context, location)
    }
}

class FenlarioConfig {
    /** Put in front of the web view's own user agent. */
    var applicationUserAgentPrefix: String? = null
    var webViewDebuggingEnabled = false
    /** Decodes bridge message data and encodes replies. */
    var jsonConverter: BridgeComponentJsonConverter? = null
    val logger = FenlarioLogger()
    val pathConfiguration = PathConfiguration()
}
