/*
 * Starts the app in Robolectric through the shared startMainActivity helper and prints each
 * configured tab's loaded URL, read from that tab's navigator session. It then measures and lays
 * out the decor view at the emulated display size so the view can be drawn into a bitmap and saved
 * as a PNG.
 */
package com.valnorio.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View.MeasureSpec
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app in its host, Robolectric, as the README's start command: the manifest's
 * Application, then the launcher intent's activity. Prints each tab's loaded location and writes a
 * picture of the window. Not part of the test suite (surefire runs only *Test classes).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        println("Application: ${RuntimeEnvironment.getApplication().javaClass.name}")
        val activity = startMainActivity()
        for (configuration in activity.navigatorConfigurations()) {
            println("Tab ${configuration.name}: ${activity.navigator(configuration.navigatorHostId).session.webView.url}")
        }

        val window = activity.window.decorView
        val metrics = activity.resources.displayMetrics
        // The qualifiers give 360dp by 640dp at xhdpi (density 2), so both specs are EXACTLY 720
        // by 1280 pixels, and the bitmap below gets that size.
        window.measure(
            MeasureSpec.makeMeasureSpec(metrics.widthPixels, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(metrics.heightPixels, MeasureSpec.EXACTLY),
        )
        window.layout(0, 0, window.measuredWidth, window.measuredHeight)
        val picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(picture))
        val file = File("target/valnorio-window.png")
        // PNG is lossless, so the quality of 100 has no effect. The relative path resolves against
        // the test run's working directory.
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window: ${file.path}")
    }
}
