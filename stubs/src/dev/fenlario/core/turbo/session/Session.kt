// Stands in for the Fenlario web framework (dev.fenlario.core), which no registry serves.
package dev.fenlario.core.turbo.session

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import dev.fenlario.core.bridge.Bridge
import dev.fenlario.core.config.Fenlario
import dev.fenlario.core.turbo.errors.HttpError
import dev.fenlario.core.turbo.errors.VisitError
import dev.fenlario.core.turbo.webview.FenlarioWebView

/** What a visit reports to the destination that asked for it. */
interface SessionCallback {
    fun onColdBootPageCompleted(location: String)

    fun onVisitErrorReceived(location: String, error: VisitError)
}

/** One web view, its bridge, and the visits made in it. */
class Session(private val context: Context) {
    lateinit var webView: FenlarioWebView
        private set
    lateinit var bridge: Bridge
        private set
    /** The location of the latest visit. */
    var location: String? = null
        private set
    private var callback: SessionCallback? = null
    private var visitFailed = false

    init {
        createWebView()
    }

    fun visit(location: String, callback: SessionCallback) {
        Fenlario.config.logger.debug("Visit $location")
        this.location = location
        this.callback = callback
        visitFailed = false
        webView.loadUrl(location)
    }

    /** Drops the web view, so that the next visit starts cold in a fresh page. */
    fun reset() {
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
        location = null
        createWebView()
    }

    private fun createWebView() {
        webView = FenlarioWebView(context)
        bridge = Bridge(webView)
        webView.addJavascriptInterface(bridge, Bridge.NAME)
        webView.webViewClient = Client()
    }

    private inner class Client : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String?) {
            val location = location ?: return
            if (!visitFailed) callback?.onColdBootPageCompleted(location)
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
            if (request.isForMainFrame) fail(HttpError(response.statusCode))
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (request.isForMainFrame) fail(VisitError(error.description.toString()))
        }

        private fun fail(error: VisitError) {
            val location = location ?: return
            visitFailed = true
            Fenlario.config.logger.warn("Visit to $location failed: ${error.description}")
            callback?.onVisitErrorReceived(location, error)
        }
    }
}
