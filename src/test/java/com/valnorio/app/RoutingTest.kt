/*
 * Checks where navigation ends up in four cases. They are a clear_all proposal given to
 * ExternalRouteDecisionHandler, a non-http location handed outside the app, the Bluetooth menus
 * page in a bottom sheet with its close button, and the overflow menu item's target. Each test
 * routes or taps, then calls idle() so that posted navigation has run before the checks.
 */
package com.valnorio.app

import android.content.Intent
import com.valnorio.app.features.web.WebBottomSheetFragment
import com.valnorio.app.features.web.WebFragment
import com.valnorio.app.routing.ExternalRouteDecisionHandler
import dev.fenlario.core.turbo.visit.VisitOptions
import dev.fenlario.core.turbo.visit.VisitProposal
import dev.fenlario.navigation.routing.Router
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RoutingTest {
    @Test
    fun `clear_all at the start destination opens the uri's destination and cancels the visit`() {
        val activity = startMainActivity()
        val home = activity.navigator()
        val location = "${Demo.current}/printers"
        // The proposal's properties ask for a clear_all presentation with the modal sheet uri, for
        // a location that is not the sheet page's own.
        val proposal = VisitProposal(
            location,
            VisitOptions(),
            mapOf("presentation" to "clear_all", "uri" to "fenlario://fragment/web/modal/sheet"),
        )
        val handler = ExternalRouteDecisionHandler()

        // At the start destination, the handler opens the destination itself and returns CANCEL so
        // that the router does not visit again. idle() lets that navigation run.
        assertEquals(Router.Decision.CANCEL, handler.handle(proposal, home.configuration, activity))
        idle()
        // The destination type comes from the uri property, while the location is the proposal's.
        assertEquals(location, (home.currentDestination as WebBottomSheetFragment).location)
        // Away from the start destination the regular visit goes ahead.
        assertEquals(Router.Decision.NAVIGATE, handler.handle(proposal, home.configuration, activity))
    }

    @Test
    fun `a location that is not http opens outside the app`() {
        val activity = startMainActivity()

        // tel: is not http, so an ACTION_VIEW intent is started for it and the navigator stays at
        // its start.
        activity.navigator().route("tel:4006")

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("tel:4006", intent.dataString)
        assertTrue(activity.navigator().isAtStartDestination)
    }

    @Test
    fun `the bluetooth menus page opens in a bottom sheet whose close button pops it and refreshes the page below`() {
        val home = startMainActivity().navigator()

        // The path configuration maps this page to the modal sheet uri, as AppTest checks.
        home.route("${Demo.current}/bluetooth/menus")
        idle()
        val sheet = home.currentDestination as WebBottomSheetFragment
        assertEquals("${Demo.current}/bluetooth/menus", home.session.webView.url)
        val toolbar = sheet.toolbarForNavigation()!!
        // The sheet's toolbar holds Close as item 0.
        val close = toolbar.menu.getItem(0)
        assertEquals("Close", close.title)

        toolbar.menu.performIdentifierAction(close.itemId, 0)
        idle()
        assertTrue(home.currentDestination is WebFragment)
        // After the pop, the web view is back on the apps page, which is the refresh checked here.
        assertEquals("${Demo.current}/auth/apps", home.session.webView.url)
    }

    @Test
    fun `the overflow menu item routes to the url it was given, else to the form page`() {
        val home = startMainActivity().navigator()

        // With no url in the data, the item goes to a fixed Bluetooth menus location on another
        // origin.
        home.postFromPage("overflow-menu", "connect", """{"label":"Printer"}""")
        tapFirstToolbarItem(home.currentDestination as WebFragment)
        assertEquals("https://printer-app.example/bluetooth/menus", home.currentDestination!!.location)

        // This returns to a WebFragment before the menu is connected again, this time with a url.
        home.pop()
        idle()
        home.postFromPage("overflow-menu", "connect", """{"label":"Printer","url":"${Demo.current}/printers"}""")
        tapFirstToolbarItem(home.currentDestination as WebFragment)
        assertEquals("${Demo.current}/printers", home.currentDestination!!.location)
    }

    private fun tapFirstToolbarItem(destination: WebFragment) {
        val toolbar = destination.toolbarForNavigation()!!
        val item = toolbar.menu.getItem(0)
        assertNotNull(item.icon)
        toolbar.menu.performIdentifierAction(item.itemId, 0)
        idle()
    }
}
