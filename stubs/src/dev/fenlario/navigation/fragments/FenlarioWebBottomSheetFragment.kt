// Stands in for the Fenlario web framework (dev.fenlario.navigation), which no registry serves.
package dev.fenlario.navigation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import dev.fenlario.core.turbo.errors.VisitError
import dev.fenlario.navigation.R
import dev.fenlario.navigation.destinations.FenlarioDestination
import dev.fenlario.navigation.navigator.Navigator

/** The web fragment in a bottom sheet dialog. */
open class FenlarioWebBottomSheetFragment : BottomSheetDialogFragment(), FenlarioDestination {
    private val web = FenlarioWebDelegate(this).also { lifecycle.addObserver(it) }

    override val fragment: Fragment get() = this
    override val navigator: Navigator get() = web.navigator

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fenlario_fragment_web, container, false)

    override fun refresh(displayProgress: Boolean) = web.visit()

    override fun onColdBootPageCompleted(location: String) = web.onColdBootPageCompleted()

    override fun onVisitErrorReceived(location: String, error: VisitError) = web.showError(error)
}
