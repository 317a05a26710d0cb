// Stands in for the Fenlario web framework (dev.fenlario.navigation), which no registry serves.
package dev.fenlario.navigation.fragments

import androidx.fragment.app.Fragment
import dev.fenlario.core.turbo.errors.VisitError
import dev.fenlario.navigation.R
import dev.fenlario.navigation.destinations.FenlarioDestination
import dev.fenlario.navigation.navigator.Navigator

/** A toolbar over the session's web view, which visits the location when started. */
open class FenlarioWebFragment : Fragment(R.layout.fenlario_fragment_web), FenlarioDestination {
    private val web = FenlarioWebDelegate(this).also { lifecycle.addObserver(it) }

    override val fragment: Fragment get() = this
    override val navigator: Navigator get() = web.navigator

    override fun refresh(displayProgress: Boolean) = web.visit()

    override fun onColdBootPageCompleted(location: String) = web.onColdBootPageCompleted()

    override fun onVisitErrorReceived(location: String, error: VisitError) = web.showError(error)
}
