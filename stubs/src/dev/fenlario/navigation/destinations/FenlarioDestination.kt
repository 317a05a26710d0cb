// Stands in for the Fenlario web framework (dev.fenlario.navigation), which no registry serves.
package dev.fenlario.navigation.destinations

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import dev.fenlario.core.turbo.session.SessionCallback
import dev.fenlario.navigation.R
import dev.fenlario.navigation.navigator.NavigatorConfiguration
import dev.fenlario.navigation.navigator.Navigator

/** A fragment of a navigator's graph that shows a location. */
interface FenlarioDestination : SessionCallback {
    val fragment: Fragment

    /** The navigator of the host that holds this destination, kept after the fragment leaves it. */
    val navigator: Navigator

    val location: String
        get() = fragment.requireArguments().getString(ARG_LOCATION)!!

    fun toolbarForNavigation(): Toolbar? = fragment.view?.findViewById(R.id.toolbar)

    /** Visits the location again. */
    fun refresh(displayProgress: Boolean)

    /** Called before the navigator leaves this destination. */
    fun onBeforeNavigation() {}

    /** Runs [onReady] once this destination is ready to be left. */
    fun prepareNavigation(onReady: () -> Unit) = onReady()
}

/** The deep link of a destination class in the navigator's graph. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class FenlarioDestinationDeepLink(val uri: String)

private const val ARG_LOCATION = "location"

/** The arguments a destination opens with. */
internal fun destinationArguments(location: String, configuration: NavigatorConfiguration): Bundle = bundleOf(
    ARG_LOCATION to location,
    "navigator-name" to configuration.name,
    "presentation-context" to "DEFAULT",
)

/** The graph id of the destination with that deep link. */
internal fun destinationId(deepLinkUri: String): Int = deepLinkUri.hashCode()
