package com.cyronix.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import com.cyronix.app.Acitivities.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start (README): launches SplashActivity for the launcher intent, or for a link given as
 * -Dlink=..., follows each screen the app opens, prints its class and texts, and saves a PNG of the
 * last screen as target/last-screen.png. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val link = System.getProperty("link")
        val intent = if (link.isNullOrEmpty()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        intent.setClass(RuntimeEnvironment.getApplication(), SplashActivity::class.java)
        println("Stand-in server at " + AppRun.server.url)
        val last = AppRun.follow(AppRun.start(intent), print = true)
        val root = last.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        AppRun.windows(last).forEach { it.draw(canvas) }
        File("target/last-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Last screen saved as target/last-screen.png")
    }
}
