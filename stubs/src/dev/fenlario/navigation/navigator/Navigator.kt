// Stands in for the Fenlario web framework (dev.fenlario.navigation), which no registry serves.
package dev.fenlario.navigation.navigator

import androidx.core.net.toUri
import dev.fenlario.core.config.Fenlario
import dev.fenlario.core.turbo.session.Session
import dev.fenlario.core.turbo.visit.VisitOptions
import dev.fenlario.core.turbo.visit.VisitProposal
import dev.fenlario.navigation.activities.FenlarioActivity
import dev.fenlario.navigation.config.FenlarioNavigationRegistry
import dev.fenlario.navigation.destinations.FenlarioDestination
import dev.fenlario.navigation.destinations.FenlarioDestinationAnimations
import dev.fenlario.navigation.destinations.destinationArguments
import dev.fenlario.navigation.routing.Router

/** The navigation of one host, with the session whose web view its destinations share. */
class Navigator(
    val host: NavigatorHost,
    val configuration: NavigatorConfiguration,
    private val activity: FenlarioActivity,
) {
    val session = Session(activity)

    /** The destination on top of the back stack. */
    val currentDestination: FenlarioDestination?
        get() = host.navController.currentBackStackEntry
            ?.let { host.childFragmentManager.findFragmentByTag(it.id) } as? FenlarioDestination

    val isAtStartDestination: Boolean
        get() = host.navController.previousBackStackEntry == null

    /** Hands the location to the registered route decision handlers, the first that matches deciding. */
    fun route(location: String, options: VisitOptions = VisitOptions()) {
        val proposal = VisitProposal(location, options, Fenlario.config.pathConfiguration.properties(location))
        val handler = FenlarioNavigationRegistry.routeDecisionHandlers
            .firstOrNull { it.matches(proposal, configuration) }
        if (handler == null) {
            Fenlario.config.logger.warn("No route decision handler matches $location")
            return
        }
        Fenlario.config.logger.debug("Route $location: ${handler.name}")
        if (handler.handle(proposal, configuration, activity) == Router.Decision.NAVIGATE) {
            navigate(proposal)
        }
    }

    fun pop() {
        if (!isAtStartDestination) host.navController.popBackStack()
    }

    /** Opens the graph destination whose deep link matches the proposal's `uri`, else the default one. */
    private fun navigate(proposal: VisitProposal) {
        val navController = host.navController
        val uri = (proposal.properties["uri"] as? String)?.toUri()
        val destinationId = uri?.let { navController.graph.firstOrNull { it.hasDeepLink(uri) }?.id }
            ?: navController.graph.startDestinationId
        val current = currentDestination
        val options = FenlarioDestinationAnimations.defaultNavOptions(
            pathProperties = current?.let { Fenlario.config.pathConfiguration.properties(it.location) }.orEmpty(),
            pathRules = proposal.properties,
            action = proposal.options.action,
        )
        val open = {
            navController.navigate(destinationId, destinationArguments(proposal.location, configuration), options)
        }
        if (current == null) {
            open()
        } else {
            current.onBeforeNavigation()
            current.prepareNavigation(open)
        }
    }
}
