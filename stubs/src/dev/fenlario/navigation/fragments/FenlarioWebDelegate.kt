// Stands in for the Fenlario web framework (dev.fenlario.navigation), which no registry serves.
package dev.fenlario.navigation.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import dev.fenlario.core.bridge.BridgeDelegate
import dev.fenlario.core.turbo.errors.VisitError
import dev.fenlario.navigation.R
import dev.fenlario.navigation.config.FenlarioNavigationRegistry
import dev.fenlario.navigation.destinations.FenlarioDestination
import dev.fenlario.navigation.navigator.NavigatorHost

/**
 * What the web fragments share: the session's web view in their container, their visits when
 * started, their error view, and the bridge components of their page.
 */
internal class FenlarioWebDelegate(private val destination: FenlarioDestination) : DefaultLifecycleObserver {
    private val bridgeDelegate = BridgeDelegate(destination, FenlarioNavigationRegistry.bridgeComponentFactories)
    val navigator by lazy { (destination.fragment.requireParentFragment() as NavigatorHost).navigator!! }
    private val session get() = navigator.session
    private val container get() = destination.fragment.view?.findViewById<ViewGroup>(R.id.fenlario_webView_container)

    /** Shows the web view here, visiting the location unless it was the latest visit. */
    override fun onStart(owner: LifecycleOwner) {
        if (session.location == destination.location) attach() else visit()
        bridgeDelegate.onStart()
    }

    override fun onStop(owner: LifecycleOwner) = bridgeDelegate.onStop()

    fun visit() {
        attach()
        session.visit(destination.location, destination)
    }

    fun onColdBootPageCompleted() {
        removeError()
        destination.toolbarForNavigation()?.title = session.webView.title
    }

    /** Puts the error over the page; a tap on it visits the location again. */
    fun showError(error: VisitError) {
        val container = container ?: return
        removeError()
        val errorView = LayoutInflater.from(container.context).inflate(R.layout.fenlario_error, container, false)
        errorView.findViewById<TextView>(R.id.fenlario_error_description).text = error.description
        errorView.setOnClickListener { visit() }
        container.addView(errorView)
    }

    private fun removeError() {
        val container = container ?: return
        container.findViewById<View>(R.id.fenlario_error_container)?.let(container::removeView)
    }

    private fun attach() {
        val container = container ?: return
        val webView = session.webView
        if (webView.parent !== container) {
            (webView.parent as? ViewGroup)?.removeView(webView)
            container.addView(webView, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        bridgeDelegate.bridge = session.bridge
        session.bridge.delegate = bridgeDelegate
    }
}
