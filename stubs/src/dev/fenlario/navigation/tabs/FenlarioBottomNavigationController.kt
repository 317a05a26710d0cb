// Stands in for the Fenlario web framework (dev.fenlario.navigation), which no registry serves.
package dev.fenlario.navigation.tabs

import android.view.Menu
import com.google.android.material.bottomnavigation.BottomNavigationView
import dev.fenlario.navigation.activities.FenlarioActivity

/** One bottom-bar item per tab; the selected tab's navigator host shows, the others are hidden. */
class FenlarioBottomNavigationController(
    private val activity: FenlarioActivity,
    private val bottomNavigationView: BottomNavigationView,
    private val enableFragmentReordering: Boolean,
) {
    private var tabs: List<FenlarioBottomTab> = emptyList()

    fun load(tabs: List<FenlarioBottomTab>) {
        this.tabs = tabs
        bottomNavigationView.menu.clear()
        tabs.forEachIndexed { index, tab ->
            bottomNavigationView.menu.add(Menu.NONE, index, index, tab.title).setIcon(tab.iconResId)
        }
        bottomNavigationView.setOnNavigationItemSelectedListener { item ->
            select(item.itemId)
            true
        }
        select(0)
    }

    /** With fragment reordering the selected host becomes the primary navigation fragment, which takes back presses. */
    private fun select(index: Int) {
        val fragments = activity.supportFragmentManager
        val transaction = fragments.beginTransaction().setReorderingAllowed(enableFragmentReordering)
        tabs.forEachIndexed { tabIndex, tab ->
            val host = fragments.findFragmentById(tab.configuration.navigatorHostId) ?: return@forEachIndexed
            if (tabIndex == index) {
                transaction.show(host)
                if (enableFragmentReordering) transaction.setPrimaryNavigationFragment(host)
            } else {
                transaction.hide(host)
            }
        }
        transaction.commit()
    }
}
