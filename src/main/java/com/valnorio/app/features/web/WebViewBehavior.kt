/*
 * Shared helpers called from the web fragments' hooks. Scripts come from the path configuration's
 * script_injections setting or from the fallback list, and are added to the page by JavaScript
 * that skips ids already present. The Bluetooth menus path gets a close button and, when left, a
 * deferred refresh of the destination below. A 401 visit error is rerouted to the session/new
 * page.
 */
package com.valnorio.app.features.web

import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem

import androidx.core.net.toUri

import com.valnorio.app.Demo
import com.valnorio.app.R

import dev.fenlario.core.config.Fenlario
import dev.fenlario.core.turbo.errors.HttpError
import dev.fenlario.core.turbo.errors.VisitError
import dev.fenlario.core.turbo.webview.FenlarioWebView
import dev.fenlario.navigation.destinations.FenlarioDestination

import org.json.JSONArray
import org.json.JSONObject

object WebViewBehavior {
    private const val CLOSE_MENU_ITEM_ID = 790622

    private val fallbackScripts =
        listOf(
            InjectedScript("init_turbo", "https://assets.cdn.example/assets/turbo-00000001.digested.js"),
            InjectedScript("init", "https://assets.cdn.example/assets/printer-00000097.digested.js"),
        )

    /**
     * Only the URL path is compared, so host and query do not matter; a null location gives false.
     */
    fun isBluetoothMenusPage(location: String?): Boolean = location?.toUri()?.path == "/bluetooth/menus"

    fun resetSessionIfCrossOrigin(destination: FenlarioDestination) {
        val session = destination.navigator.session
        // With no URL loaded yet there is nothing to compare, so nothing is reset.
        val currentUrl = session.webView.url ?: return
        if (currentUrl.isCrossOrigin(destination.location)) {
            session.reset()
        }
    }

    private fun String.isCrossOrigin(other: String): Boolean {
        val current = toUri()
        val next = other.toUri()
        return current.scheme != next.scheme ||
            current.host != next.host ||
            current.port != next.port
    }

    fun injectScripts(webView: FenlarioWebView) {
        val scripts =
            JSONArray(
                currentScripts().map { script ->
                    JSONObject().apply {
                        put("id", script.id)
                        put("url", script.url)
                    }
                },
            )
        // Each id is checked first, so a second call on the same page adds nothing twice. Setting
        // async=false makes these added scripts run in the order they are appended. ${'$'} puts a
        // literal $ into the JavaScript template strings.
        webView.evaluateJavascript(
            """
            (() => {
                const scripts = $scripts;
                for (const item of scripts) {
                    if (document.getElementById(item.id)) continue;

                    const script = document.createElement('script');
                    script.id = item.id;
                    script.src = item.url;
                    script.async = false;
                    script.onerror = () => {
                        console.error(`注入 ${'$'}{item.id} 失败：${'$'}{item.url}`);
                    };

                    document.head.appendChild(script);
                    console.debug(`注入 ${'$'}{item.id} 成功：${'$'}{item.url}`);
                }
            })();
            """.trimIndent(),
            null,
        )
    }

    private fun currentScripts(): List<InjectedScript> {
        // A missing or non-list setting falls back. Entries that are not maps, lack a string id or
        // url, or have a URL without a scheme are dropped, so [{id:"a", url:"/a.js"}] ends up
        // empty and also falls back.
        val rawScripts = Fenlario.config.pathConfiguration.settings["script_injections"] as? List<*> ?: return fallbackScripts
        val scripts =
            rawScripts.mapNotNull { item ->
                val script = item as? Map<*, *> ?: return@mapNotNull null
                val id = script["id"] as? String ?: return@mapNotNull null
                val url = script["url"] as? String ?: return@mapNotNull null
                if (url.toUri().scheme == null) {
                    null
                } else {
                    InjectedScript(id, url)
                }
            }
        return scripts.ifEmpty { fallbackScripts }
    }

    fun addModalCloseButtonIfNeeded(destination: FenlarioDestination) {
        if (!isBluetoothMenusPage(destination.location)) {
            return
        }

        val toolbar = destination.toolbarForNavigation() ?: return
        val closeItem = toolbar.menu.add(Menu.NONE, CLOSE_MENU_ITEM_ID, Menu.NONE, R.string.close)
        closeItem.setIcon(R.drawable.ic_close)
        closeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // Only the close item is handled here; returning false leaves any other item unhandled.
        toolbar.setOnMenuItemClickListener { menuItem ->
            if (menuItem.itemId == CLOSE_MENU_ITEM_ID) {
                destination.navigator.pop()
                true
            } else {
                false
            }
        }
    }

    fun refreshUnderlyingDestinationOnLeave(destination: FenlarioDestination) {
        if (!isBluetoothMenusPage(destination.location)) {
            return
        }

        // Posting to the main looper defers the refresh until the current teardown call returns;
        // runCatching discards any exception it throws.
        Handler(Looper.getMainLooper()).post {
            runCatching {
                destination.navigator.currentDestination?.refresh(false)
            }
        }
    }

    fun handleVisitError(
        destination: FenlarioDestination,
        error: VisitError,
    ): Boolean {
        // An error that is not an HttpError gives null, which is not 401, so only an HTTP 401 is
        // taken over.
        if ((error as? HttpError)?.statusCode != 401) {
            return false
        }

        destination.navigator.route("${Demo.current}/session/new")
        return true
    }

    private data class InjectedScript(
        val id: String,
        val url: String,
    )
}
