/*
 * Calls the home web view's client callbacks by hand through Robolectric's shadow. It checks what
 * the app does on a finished page, on HTTP errors for the main document, and when a route goes to
 * another origin.
 */
package com.valnorio.app

import android.view.View
import android.webkit.WebResourceResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import dev.fenlario.navigation.R as FenlarioR

@RunWith(RobolectricTestRunner::class)
class WebTest {
    @Test
    fun `a finished page is a cold boot that injects the fallback scripts`() {
        val webView = startMainActivity().navigator().session.webView

        // Robolectric loads no real page, so onPageFinished is called directly with the current
        // URL.
        shadowOf(webView).webViewClient.onPageFinished(webView, webView.url)

        val script = shadowOf(webView).lastEvaluatedJavascript
        // org.json writes "/" as "\/", which JavaScript reads back as "/".
        assertTrue(script.contains("{\"id\":\"init_turbo\",\"url\":\"https:\\/\\/assets.cdn.example\\/assets\\/turbo-00000001.digested.js\"}"))
        assertTrue(script.contains("{\"id\":\"init\",\"url\":\"https:\\/\\/assets.cdn.example\\/assets\\/printer-00000097.digested.js\"}"))
    }

    @Test
    fun `a 500 shows the error view and a 401 routes to the sign-in page`() {
        val activity = startMainActivity()
        val home = activity.navigator()
        val webView = home.session.webView
        val client = shadowOf(webView).webViewClient

        client.onReceivedHttpError(webView, mainFrameRequest(webView.url), response(500))
        assertNotNull(activity.findViewById<View>(FenlarioR.id.fenlario_error_container))
        // lastEvaluatedJavascript stays null only if nothing at all was evaluated, so the 500 ran
        // no script, not even a reply.
        assertNull(shadowOf(webView).lastEvaluatedJavascript)

        // A 401 routes instead, and idle() runs that route before the checks.
        client.onReceivedHttpError(webView, mainFrameRequest(webView.url), response(401))
        idle()
        assertEquals("${Demo.current}/session/new", home.currentDestination!!.location)
        assertEquals("${Demo.current}/session/new", home.session.webView.url)
    }

    @Test
    fun `a web view left on another origin is reset before the visit`() {
        val home = startMainActivity().navigator()
        val firstWebView = home.session.webView

        home.route("https://app-demo.company.example/README")
        idle()

        // assertNotSame compares identity, so the session must hold a different WebView object
        // after the route to the other origin.
        assertNotSame(firstWebView, home.session.webView)
        assertEquals("https://app-demo.company.example/README", home.session.webView.url)
    }

    /**
     * Only the status differs between calls; the body stream is null.
     */
    private fun response(status: Int) = WebResourceResponse("text/html", "utf-8", status, "Error", emptyMap(), null)
}
