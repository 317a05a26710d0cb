// Stands in for the Fenlario web framework (dev.fenlario.navigation), which no registry serves.
package dev.fenlario.navigation.routing

import dev.fenlario.core.turbo.visit.VisitProposal
import dev.fenlario.navigation.activities.FenlarioActivity
import dev.fenlario.navigation.navigator.NavigatorConfiguration

object Router {
    enum class Decision { NAVIGATE, CANCEL }

    interface RouteDecisionHandler {
        val name: String

        fun matches(proposal: VisitProposal, configuration: NavigatorConfiguration): Boolean

        fun handle(proposal: VisitProposal, configuration: NavigatorConfiguration, activity: FenlarioActivity): Decision
    }
}
