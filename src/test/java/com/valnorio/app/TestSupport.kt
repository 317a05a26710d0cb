/*
 * Holds the shared Robolectric helpers: starting the app through its launch intent, draining the
 * main looper, and talking to a page's bridge as the page would. Messages go in through the
 * bridge's JavaScript interface and are handled on the main looper, so postFromPage idles after
 * posting. Replies come back as scripts evaluated in the web view, which RecordingWebViewShadow
 * keeps for replies() to parse. replies() works only where that shadow is in use for WebView;
 * otherwise the extract cast fails.
 */
package com.valnorio.app

import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.net.toUri
import com.valnorio.app.main.MainActivity
import dev.fenlario.core.bridge.Bridge
import dev.fenlario.navigation.navigator.Navigator
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Keeps every script run in a web view, so that tests can count the replies sent into a page. */
@Implements(WebView::class)
class RecordingWebViewShadow : ShadowWebView() {
    /**
     * Holds every script evaluated in this web view, oldest first, for the life of the web view.
     */
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Calling super keeps ShadowWebView's own record as well, which lastEvaluatedJavascript in
        // the web tests reads.
        super.evaluateJavascript(script, callback)
    }
}

/** Starts the app as Android does: the manifest's Application, then the launcher intent's activity. */
fun startMainActivity(): MainActivity {
    val application = RuntimeEnvironment.getApplication()
    // Starting from the launch intent gives the activity the same intent a launcher would.
    val launch = application.packageManager.getLaunchIntentForPackage(application.packageName)
    // setup() runs create, start, post-create, resume and visible. idle() then runs what those
    // steps posted to the main looper.
    return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get().also { idle() }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Both !! fail at once when the host or its navigator does not exist yet.
 */
fun MainActivity.navigator(hostId: Int = R.id.home_navigator_host): Navigator =
    delegate.findNavigatorHost(hostId)!!.navigator!!

/** Posts a message as a page does, through its web view's JavaScript interface. */
fun Navigator.postFromPage(component: String, event: String, data: String = "{}") {
    // The web view registered the bridge under Bridge.NAME. postMessage only posts to the main
    // looper, so idle() below is what delivers the message.
    val bridge = shadowOf(session.webView).getJavascriptInterface(Bridge.NAME) as Bridge
    // The id is fixed at 7, and replies echo the message id, so every reply to these messages
    // carries it.
    bridge.postMessage("""{"id":"7","component":"$component","event":"$event","data":$data}""")
    idle()
}

/** The data of each reply sent into the page under that component and event, oldest first. */
fun Navigator.replies(component: String, event: String): List<String> =
    Shadow.extract<RecordingWebViewShadow>(session.webView).scripts
        .filter { it.startsWith(Bridge.PAGE_RECEIVER) }
        .map { Json.parseToJsonElement(it.removePrefix(Bridge.PAGE_RECEIVER).removeSurrounding("(", ")")).jsonObject }
        .filter { it["component"]!!.jsonPrimitive.content == component && it["event"]!!.jsonPrimitive.content == event }
        .map { it["data"].toString() }

/** A request for the page's main document, as the browser engine reports it. */
fun mainFrameRequest(url: String) = object : WebResourceRequest {
    override fun getUrl() = url.toUri()
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
