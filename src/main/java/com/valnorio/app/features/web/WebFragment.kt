/*
 * The full-screen counterpart of the bottom-sheet destination, with the same hooks. It is open, so
 * a subclass that overrides a hook without calling super loses that hook's delegation.
 */
package com.valnorio.app.features.web

import android.os.Bundle
import android.view.View

import dev.fenlario.core.turbo.errors.VisitError
import dev.fenlario.navigation.destinations.FenlarioDestinationDeepLink
import dev.fenlario.navigation.fragments.FenlarioWebFragment

/** H5 webview fragment */
@FenlarioDestinationDeepLink(uri = "fenlario://fragment/web")
open class WebFragment : FenlarioWebFragment() {
    override fun onStart() {
        WebViewBehavior.resetSessionIfCrossOrigin(this)
        super.onStart()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        WebViewBehavior.addModalCloseButtonIfNeeded(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This is called after super.onDestroyView. The helper only posts the refresh, and only
        // for the Bluetooth menus path.
        WebViewBehavior.refreshUnderlyingDestinationOnLeave(this)
    }

    override fun onColdBootPageCompleted(location: String) {
        super.onColdBootPageCompleted(location)
        WebViewBehavior.injectScripts(navigator.session.webView)
    }

    override fun onVisitErrorReceived(
        location: String,
        error: VisitError,
    ) {
        // A true result means a 401 was turned into a route to session/new, so the base error
        // handling is skipped.
        if (WebViewBehavior.handleVisitError(this, error)) {
            return
        }
        super.onVisitErrorReceived(location, error)
    }
}
