/*
 * Boots the app under Robolectric the way a launcher would and saves a picture of its first
 * screen. The launcher intent's component class is loaded by name and driven through the activity
 * lifecycle, then the main looper is drained so posted work has run. The visible texts are printed
 * first, and then the same decor view is measured, laid out and drawn into a bitmap the size of
 * the measure specs, which is written out as a PNG.
 */
package com.obbelix.widget.stickynotes

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as the launcher does, under Robolectric: the launcher intent resolved from the
 * manifest, the real Application, the launcher activity created, started and resumed. Prints the
 * texts on screen and writes a screenshot of the window (README: "Start the app").
 * Run: mvn -B -q test -Dtest=AppStart  (not part of the test suite).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val component = launch.component!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(component.className) as Class<android.app.Activity>
        // setup() runs create, start, postCreate, resume and visible in that order, so the window
        // and its decor view exist before they are read.
        val activity = Robolectric.buildActivity(activityClass, Intent(launch)).setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        println("Application: ${app.javaClass.name}, launcher activity: ${component.className}")
        val root = activity.window.decorView
        printTexts(root)
        // draw() needs a measured, laid-out view; the exact 1080 by 1920 specs match the bitmap so
        // the whole window fits it.
        root.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
        )
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The start.screenshot system property overrides the path; mkdirs creates target/ on a
        // clean checkout.
        val out = File(System.getProperty("start.screenshot", "target/start-screen.png")).absoluteFile
        out.parentFile?.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $out")
    }

    private fun printTexts(view: View) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  text: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
