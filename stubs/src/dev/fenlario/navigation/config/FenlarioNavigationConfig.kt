// Stands in for the Fenlario web framework (dev.fenlario.navigation), which no registry serves.
package dev.fenlario.navigation.config

import androidx.fragment.app.Fragment
import dev.fenlario.core.bridge.BridgeComponent
import dev.fenlario.core.bridge.BridgeComponentFactory
import dev.fenlario.core.config.Fenlario
import dev.fenlario.navigation.destinations.FenlarioDestination
import dev.fenlario.navigation.routing.Router
import kotlin.reflect.KClass

/** What the app registers at start; each registration replaces the one before. */
internal object FenlarioNavigationRegistry {
    var bridgeComponentFactories: List<BridgeComponentFactory<FenlarioDestination, BridgeComponent<FenlarioDestination>>> = emptyList()
    var fragmentDestinations: List<KClass<out Fragment>> = emptyList()
    var defaultFragmentDestination: KClass<out Fragment>? = null
    var routeDecisionHandlers: List<Router.RouteDecisionHandler> = emptyList()
}

fun Fenlario.registerBridgeComponents(
    vararg factories: BridgeComponentFactory<FenlarioDestination, BridgeComponent<FenlarioDestination>>,
) {
    FenlarioNavigationRegistry.bridgeComponentFactories = factories.toList()
}

fun Fenlario.registerFragmentDestinations(vararg destinations: KClass<out Fragment>) {
    FenlarioNavigationRegistry.fragmentDestinations = destinations.toList()
}

fun Fenlario.setDefaultFragmentDestination(destination: KClass<out Fragment>) {
    FenlarioNavigationRegistry.defaultFragmentDestination = destination
}

/** The handlers are asked in this order; the first that matches a proposal decides it. */
fun Fenlario.registerRouteDecisionHandlers(vararg handlers: Router.RouteDecisionHandler) {
    FenlarioNavigationRegistry.routeDecisionHandlers = handlers.toList()
}
