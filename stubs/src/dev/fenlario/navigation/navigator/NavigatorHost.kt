// Stands in for the Fenlario web framework (dev.fenlario.navigation), which no registry serves.
package dev.fenlario.navigation.navigator

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.navigation.NavGraph
import androidx.navigation.NavGraphNavigator
import androidx.navigation.fragment.DialogFragmentNavigator
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.NavHostFragment
import dev.fenlario.navigation.activities.FenlarioActivity
import dev.fenlario.navigation.config.FenlarioNavigationRegistry
import dev.fenlario.navigation.destinations.FenlarioDestinationDeepLink
import dev.fenlario.navigation.destinations.destinationArguments
import dev.fenlario.navigation.destinations.destinationId
import kotlin.reflect.KClass

/**
 * The navigator host that the activity's layout places at a configuration's navigatorHostId: a
 * NavHostFragment whose graph holds one destination per registered fragment class, starting at the
 * default one with the configuration's start location.
 */
open class NavigatorHost : NavHostFragment() {
    /** Null until the host is created. */
    var navigator: Navigator? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = requireActivity() as FenlarioActivity
        val configuration = activity.navigatorConfigurations().first { it.navigatorHostId == id }
        navigator = Navigator(this, configuration, activity)
        navController.setGraph(graph(), destinationArguments(configuration.startLocation, configuration))
    }

    private fun graph(): NavGraph {
        val navigators = navController.navigatorProvider
        val graph = NavGraph(navigators.getNavigator(NavGraphNavigator::class.java))
        FenlarioNavigationRegistry.fragmentDestinations.forEach { fragmentClass ->
            val uri = fragmentClass.deepLinkUri
            val destination = if (DialogFragment::class.java.isAssignableFrom(fragmentClass.java)) {
                DialogFragmentNavigator.Destination(navigators.getNavigator(DialogFragmentNavigator::class.java))
                    .setClassName(fragmentClass.java.name)
            } else {
                FragmentNavigator.Destination(navigators.getNavigator(FragmentNavigator::class.java))
                    .setClassName(fragmentClass.java.name)
            }
            destination.id = destinationId(uri)
            destination.addDeepLink(uri)
            graph.addDestination(destination)
        }
        graph.setStartDestination(destinationId(FenlarioNavigationRegistry.defaultFragmentDestination!!.deepLinkUri))
        return graph
    }

    private val KClass<out Fragment>.deepLinkUri: String
        get() = java.getAnnotation(FenlarioDestinationDeepLink::class.java)!!.uri
}
