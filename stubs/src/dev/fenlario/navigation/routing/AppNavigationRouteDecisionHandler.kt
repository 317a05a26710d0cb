// Stands in for the Fenlario web framework (dev.fenlario.navigation), which no registry serves.
package dev.fenlario.navigation.routing

import androidx.core.net.toUri
import dev.fenlario.core.turbo.visit.VisitProposal
import dev.fenlario.navigation.activities.FenlarioActivity
import dev.fenlario.navigation.navigator.NavigatorConfiguration

/** Navigates in the app to a location on the host of the navigator's start location. */
class AppNavigationRouteDecisionHandler : Router.RouteDecisionHandler {
    override val name = "app-navigation"

    override fun matches(proposal: VisitProposal, configuration: NavigatorConfiguration): Boolean =
        proposal.location.toUri().host == configuration.startLocation.toUri().host

    override fun handle(
        proposal: VisitProposal,
        configuration: NavigatorConfiguration,
        activity: FenlarioActivity,
    ): Router.Decision = Router.Decision.NAVIGATE
}
