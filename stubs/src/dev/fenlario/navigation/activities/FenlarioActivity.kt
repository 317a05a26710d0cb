// Stands in for the Fenlario web framework (dev.fenlario.navigation), which no registry serves.
package dev.fenlario.navigation.activities

import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import dev.fenlario.navigation.navigator.NavigatorConfiguration
import dev.fenlario.navigation.navigator.NavigatorHost

/**
 * An activity of navigator hosts. Back goes back in the current tab's navigator: its host is the
 * primary navigation fragment, whose NavController takes the back press.
 */
abstract class FenlarioActivity : AppCompatActivity() {
    @get:JvmName("getFenlarioDelegate")
    val delegate = FenlarioActivityDelegate(this)

    abstract fun navigatorConfigurations(): List<NavigatorConfiguration>
}

class FenlarioActivityDelegate(private val activity: FenlarioActivity) {
    /** The navigator host at that view id, or null. */
    fun findNavigatorHost(@IdRes navigatorHostId: Int): NavigatorHost? =
        activity.supportFragmentManager.findFragmentById(navigatorHostId) as? NavigatorHost
}
