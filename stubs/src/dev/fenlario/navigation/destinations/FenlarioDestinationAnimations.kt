// Stands in for the Fenlario web framework (dev.fenlario.navigation), which no registry serves.
package dev.fenlario.navigation.destinations

import androidx.navigation.NavOptions
import dev.fenlario.core.turbo.visit.VisitAction

object FenlarioDestinationAnimations {
    /**
     * The NavOptions of a navigation from a location with [pathProperties] to one with [pathRules]: a
     * replace action pops the current destination first. The slide animations are left out: the
     * checked-in R.anim ids lie in resource type 1, which Debian's aapt keeps for attributes.
     */
    fun defaultNavOptions(
        pathProperties: Map<String, Any?>,
        @Suppress("UNUSED_PARAMETER") pathRules: Map<String, Any?>,
        action: VisitAction,
    ): NavOptions {
        val options = NavOptions.Builder()
        val currentUri = pathProperties["uri"] as? String
        if (action == VisitAction.REPLACE && currentUri != null) {
            options.setPopUpTo(destinationId(currentUri), inclusive = true)
        }
        return options.build()
    }
}
