/*
 * Runs the app once inside Robolectric. An optional url system property becomes a VIEW intent and
 * the activity is set up. Its window is drawn into a bitmap saved as target/screen.png, and the
 * current tab's URL is printed. Without the property the intent is null, so the first tab opens
 * blank.
 */
package com.zallevo.codenbrowser

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start command (see README), not a test: Robolectric plays the phone. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test fun start() {
        val url = System.getProperty("url")
        val intent = if (url.isNullOrBlank()) null else Intent(Intent.ACTION_VIEW, Uri.parse(url))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val root = activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File("target/screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(activity.browser.current?.url)
    }
}
