/*
 * Builds the login screen against a running replacement server and leaves a text dump and a PNG of
 * it. The URL constants are set before LoginActivity is created, so every request the screen makes
 * goes to that server. The screen is read and drawn only after background work has had a second
 * and the main looper has run what was posted.
 */
package com.bravidor.entregas

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bravidor.entregas.Utility.Constants
import java.io.File
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import webservice.WebServiceReplacement

/**
 * The start (not a test): runs the web-service replacement, points the app at it, launches
 * LoginActivity in Robolectric, prints what the screen shows and saves its picture as
 * target/login.png. README: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = WebServiceReplacement().start()
        Constants.kURLBase = server.baseUrl
        Constants.kURLReportEvent = server.reportEventUrl
        Constants.kURLTracking = server.trackingUrl
        // Sets a fixed Android id, so code that reads Settings.Secure.ANDROID_ID gets a value
        // under Robolectric.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")

        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        Thread.sleep(1000)
        // Runs the main-thread tasks posted during that second before the screen is read.
        shadowOf(Looper.getMainLooper()).idle()

        val screen = activity.window.decorView
        println("LoginActivity shows:")
        printTexts(screen)
        // The bitmap takes its size from the laid-out decor view; NATIVE graphics mode is what
        // makes draw produce real pixels.
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        File("target").mkdirs()
        FileOutputStream("target/login.png").use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: target/login.png")
        server.stop()
    }

    private fun printTexts(view: View) {
        // Hidden views are skipped, together with everything under them.
        if (!view.isShown) return
        // An empty text prints the hint in brackets, or empty brackets when there is no hint.
        if (view is TextView) println("  " + view.javaClass.simpleName + ": " + (view.text.takeIf { it.isNotEmpty() } ?: "[" + (view.hint ?: "") + "]"))
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
