/*
 * Routes http and https visit proposals. matches selects them by scheme. handle returns NAVIGATE
 * by default and tries navigateManually only for clear_all proposals, and only when the navigator
 * host and navigator exist and sit at the start destination. navigateManually picks a target URI
 * from the proposal properties and looks for a graph destination whose deep link matches it. It
 * then builds arguments and animation options and navigates through the current destination.
 * CANCEL is returned only after that manual navigation starts, so the regular visit does not also
 * run.
 */
package com.valnorio.app.routing

import androidx.core.net.toUri
import androidx.core.os.bundleOf
import dev.fenlario.core.config.Fenlario
import dev.fenlario.core.turbo.visit.VisitProposal
import dev.fenlario.navigation.activities.FenlarioActivity
import dev.fenlario.navigation.destinations.FenlarioDestinationAnimations
import dev.fenlario.navigation.navigator.Navigator
import dev.fenlario.navigation.navigator.NavigatorConfiguration
import dev.fenlario.navigation.routing.Router.Decision
import dev.fenlario.navigation.routing.Router.RouteDecisionHandler

/**
 * Handles http(s) locations.
 *
 * When a proposal arrives with the `presentation: "clear_all"` property while
 * the navigator is at its start destination, this handler navigates manually
 * to the graph destination whose deep link matches the proposal's `uri`
 * (or `fallback_uri`) property and cancels the regular visit.
 */
class ExternalRouteDecisionHandler : RouteDecisionHandler {

    override val name = "external"

    override fun matches(
        proposal: VisitProposal,
        configuration: NavigatorConfiguration
    ): Boolean {
        // A location with no scheme gives null and does not match. The comparison is
        // case-sensitive, so "HTTP" is not matched.
        val scheme = proposal.location.toUri().scheme
        return scheme == "http" || scheme == "https"
    }

    override fun handle(
        proposal: VisitProposal,
        configuration: NavigatorConfiguration,
        activity: FenlarioActivity
    ): Decision {
        // A missing key or any other value falls through to the regular visit.
        if (proposal.properties["presentation"] != "clear_all") {
            return Decision.NAVIGATE
        }

        // A missing host or navigator falls back to the regular visit instead of cancelling it.
        val navigatorHost = activity.delegate.findNavigatorHost(configuration.navigatorHostId)
            ?: return Decision.NAVIGATE
        val navigator = navigatorHost.navigator ?: return Decision.NAVIGATE

        if (!navigator.isAtStartDestination) {
            return Decision.NAVIGATE
        }

        return if (navigateManually(navigator, configuration, proposal)) {
            Decision.CANCEL
        } else {
            Decision.NAVIGATE
        }
    }

    private fun navigateManually(
        navigator: Navigator,
        configuration: NavigatorConfiguration,
        proposal: VisitProposal
    ): Boolean {
        // Each early false here makes handle return NAVIGATE.
        val currentDestination = navigator.currentDestination ?: return false
        val navController = navigator.host.navController
        val location = proposal.location

        // "uri" takes precedence. A non-string or missing "uri" falls back to "fallback_uri", and
        // if neither is a string there is no manual navigation.
        val uri = (proposal.properties["uri"] as? String)?.toUri()
            ?: (proposal.properties["fallback_uri"] as? String)?.toUri()
            ?: return false

        // The first node in the graph's iteration order whose deep link matches wins.
        val destinationId = navController.graph
            .firstOrNull { it.hasDeepLink(uri) }
            ?.id
            ?: return false

        // The arguments carry the proposal's original location, not the deep-link URI used to pick
        // the destination.
        val args = bundleOf(
            ARG_LOCATION to location,
            ARG_NAVIGATOR_NAME to configuration.name,
            ARG_PRESENTATION_CONTEXT to "DEFAULT"
        )

        // Path properties come from the current destination's location, not the target's.
        val pathProperties = Fenlario.config.pathConfiguration.properties(currentDestination.location)
        // The presentation property is left out of the animation lookup.
        val animationProperties = HashMap(proposal.properties).apply {
            remove("presentation")
        }
        val options = FenlarioDestinationAnimations.defaultNavOptions(
            pathProperties = pathProperties,
            pathRules = animationProperties,
            action = proposal.options.action
        )

        // The navigate call is handed to prepareNavigation as a callback. The method reports true
        // without waiting for that callback.
        currentDestination.onBeforeNavigation()
        currentDestination.prepareNavigation {
            navController.navigate(destinationId, args, options)
        }

        return true
    }

    private companion object {
        @Deprecated("Already defined in ArgKeys")
        const val ARG_LOCATION = "location"

        @Deprecated("Already defined in ArgKeys")
        const val ARG_NAVIGATOR_NAME = "navigator-name"

        @Deprecated("Already defined in ArgKeys")
        const val ARG_PRESENTATION_CONTEXT = "presentation-context"
    }
}
