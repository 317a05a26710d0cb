// Stands in for the Fenlario web framework (dev.fenlario.navigation), which no registry serves.
package dev.fenlario.navigation.routing

import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.core.net.toUri
import dev.fenlario.core.config.Fenlario
import dev.fenlario.core.turbo.visit.VisitProposal
import dev.fenlario.navigation.activities.FenlarioActivity
import dev.fenlario.navigation.navigator.NavigatorConfiguration

/** Hands a location off the start location's host to the system, outside the app. */
class SystemNavigationRouteDecisionHandler : Router.RouteDecisionHandler {
    override val name = "system-navigation"

    override fun matches(proposal: VisitProposal, configuration: NavigatorConfiguration): Boolean =
        proposal.location.toUri().host != configuration.startLocation.toUri().host

    override fun handle(
        proposal: VisitProposal,
        configuration: NavigatorConfiguration,
        activity: FenlarioActivity,
    ): Router.Decision {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, proposal.location.toUri()))
        } catch (e: ActivityNotFoundException) {
            Fenlario.config.logger.warn("No app opens ${proposal.location}")
        }
        return Router.Decision.CANCEL
    }
}
