// Stands in for the Fenlario web framework (dev.fenlario.core), which no registry serves.
package dev.fenlario.core.turbo.webview

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import dev.fenlario.core.config.Fenlario

@SuppressLint("SetJavaScriptEnabled")
class FenlarioWebView(context: Context) : WebView(context) {
    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        Fenlario.config.applicationUserAgentPrefix?.let { prefix ->
            settings.userAgentString = "$prefix ${settings.userAgentString}"
        }
        setWebContentsDebuggingEnabled(Fenlario.config.webViewDebuggingEnabled)
    }
}
