/*
 * Checks what a cold start leaves behind and what a tab switch changes. After the start it checks
 * the framework's path configuration and flags, the bottom navigation's two items, each tab's
 * first loaded URL, and the Bluetooth permission request. Then selecting the second item must show
 * that tab's navigator host, hide the other, and make the shown host primary.
 */
package com.valnorio.app

import android.Manifest
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.valnorio.app.features.web.WebFragment
import dev.fenlario.core.config.Fenlario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun `start configures the framework and opens both tabs at their start locations`() {
        val activity = startMainActivity()

        val pathConfiguration = Fenlario.config.pathConfiguration
        // Path properties are looked up by full URL built on Demo.current. The uri property names
        // the destination type: a plain web fragment for the apps page, a modal sheet for the
        // Bluetooth menus page.
        assertEquals("fenlario://fragment/web", pathConfiguration.properties("${Demo.current}/auth/apps")["uri"])
        assertEquals("fenlario://fragment/web/modal/sheet", pathConfiguration.properties("${Demo.current}/bluetooth/menus")["uri"])
        val menu = activity.findViewById<BottomNavigationView>(R.id.bottom_nav).menu
        assertEquals(listOf("Home", "Help"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
        assertNotNull(menu.getItem(1).icon)
        val home = activity.navigator()
        assertTrue(home.currentDestination is WebFragment)
        assertEquals("${Demo.current}/auth/apps", home.session.webView.url)
        assertTrue(home.session.webView.settings.userAgentString.startsWith("Fenlario "))
        assertFalse(Fenlario.config.webViewDebuggingEnabled)
        assertEquals("https://app-demo.company.example/README", activity.navigator(R.id.help_navigator_host).session.webView.url)
        // Robolectric keeps the activity's last permission request. The start must ask for both
        // Bluetooth permissions in one request, scan first, then connect.
        assertEquals(
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList(),
        )
    }

    @Test
    fun `tapping a tab shows its navigator host and hides the other`() {
        val activity = startMainActivity()
        val home = activity.delegate.findNavigatorHost(R.id.home_navigator_host)!!
        val help = activity.delegate.findNavigatorHost(R.id.help_navigator_host)!!
        assertTrue(help.isHidden)

        // Setting id 1 selects the Help item, as the checks below show. idle() runs the fragment
        // transactions the selection posts.
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = 1
        idle()

        assertFalse(help.isHidden)
        assertTrue(home.isHidden)
        // The shown host must also become the fragment manager's primary navigation fragment,
        // which is the one back presses are handed to first.
        assertSame(help, activity.supportFragmentManager.primaryNavigationFragment)
        assertEquals("https://app-demo.company.example/README", help.navigator!!.currentDestination!!.location)
    }
}
