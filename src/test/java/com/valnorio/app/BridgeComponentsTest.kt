/*
 * Posts bridge messages from the home page to single components, then checks what each one replies
 * into the page or what it starts. The components are the right-button toolbar item, Apple
 * sign-in, and the barcode scanner, both with and without a camera.
 */
package com.valnorio.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeComponentsTest {
    @Test
    fun `right-button adds a toolbar button whose tap replies connect into the page, beside the overflow menu`() {
        val home = startMainActivity().navigator()

        home.postFromPage("right-button", "connect", """{"title":"Print"}""")
        // The overflow menu is connected after the button, and the button is still item 0.
        home.postFromPage("overflow-menu", "connect", """{"label":"Printer"}""")
        val toolbar = home.currentDestination!!.toolbarForNavigation()!!
        val button = toolbar.menu.getItem(0)
        assertEquals("Print", button.title)
        // Adding the button sends no reply; the connect message is not answered until the button
        // is tapped.
        assertEquals(emptyList<String>(), home.replies("right-button", "connect"))

        // performIdentifierAction runs the item's click as a tap would.
        toolbar.menu.performIdentifierAction(button.itemId, 0)
        // The reply carries the same data the button was connected with.
        assertEquals(listOf("""{"title":"Print"}"""), home.replies("right-button", "connect"))
    }

    @Test
    fun `apple sign-in replies that it did not sign in, and answers no other event`() {
        val home = startMainActivity().navigator()

        home.postFromPage("apple-sign-in", "signIn")
        home.postFromPage("apple-sign-in", "signOut")

        assertEquals(
            listOf("""{"success":false,"cancelled":false,"error":"Android 暂不支持 Apple 登录，请使用其他登录方式"}"""),
            home.replies("apple-sign-in", "signIn"),
        )
        assertEquals(emptyList<String>(), home.replies("apple-sign-in", "signOut"))
    }

    @Test
    fun `scan starts the scanner and replies its contents, nothing when cancelled`() {
        val activity = startMainActivity()
        // Without this feature the scanner is not started and the reply is a null value, as the
        // last test shows.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val home = activity.navigator()

        home.postFromPage("scan", "start")
        val scanner = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(CaptureActivity::class.java.name, scanner.component!!.className)
        // A cancelled scan sends no reply, so the single reply checked below comes from the second
        // scan.
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_CANCELED, null)
        home.postFromPage("scan", "start")
        val secondScanner = shadowOf(activity).nextStartedActivityForResult.intent
        // The scanner returns its decoded text in the Intents.Scan.RESULT extra, and the reply
        // passes it on as value.
        shadowOf(activity).receiveResult(secondScanner, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "6901234567892"))
        idle()

        assertEquals(listOf("""{"value":"6901234567892"}"""), home.replies("scan", "start"))
    }

    @Test
    fun `scan without a camera replies a null value`() {
        val home = startMainActivity().navigator()

        home.postFromPage("scan", "start")

        assertEquals(listOf("""{"value":null}"""), home.replies("scan", "start"))
    }
}
