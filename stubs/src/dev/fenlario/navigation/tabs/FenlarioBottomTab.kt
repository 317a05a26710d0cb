// Stands in for the Fenlario web framework (dev.fenlario.navigation), which no registry serves.
package dev.fenlario.navigation.tabs

import androidx.annotation.DrawableRes
import dev.fenlario.navigation.navigator.NavigatorConfiguration

data class FenlarioBottomTab(
    val title: String,
    @DrawableRes val iconResId: Int,
    val configuration: NavigatorConfiguration,
)

val List<FenlarioBottomTab>.navigatorConfigurations: List<NavigatorConfiguration>
    get() = map { it.configuration }
