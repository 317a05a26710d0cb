/*
 * A bottom-sheet web destination that passes its lifecycle and error hooks to WebViewBehavior. It
 * may reset the session on start, add a close button once the view exists, refresh the destination
 * below when its view goes, inject scripts after a cold boot, and let a 401 reroute before the
 * default error handling.
 */
package com.valnorio.app.features.web

import android.os.Bundle
import android.view.View

import dev.fenlario.core.turbo.errors.VisitError
import dev.fenlario.navigation.destinations.FenlarioDestinationDeepLink
import dev.fenlario.navigation.fragments.FenlarioWebBottomSheetFragment

/** H5 webview bottom sheet fragment */
@FenlarioDestinationDeepLink(uri = "fenlario://fragment/web/modal/sheet")
class WebBottomSheetFragment : FenlarioWebBottomSheetFragment() {
    override fun onStart() {
        // This runs before super.onStart, so a session left on another origin is reset before the
        // base class starts.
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
        if (WebViewBehavior.handleVisitError(this, error)) {
            return
        }
        super.onVisitErrorReceived(location, error)
    }
}
