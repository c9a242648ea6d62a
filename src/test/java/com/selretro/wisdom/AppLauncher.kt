/*
 * Runs the app from its first activity against the test backend and follows each activity it
 * starts until the time runs out. Each round idles the looper, then takes a start request from the
 * top activity or the application and launches it as the new top. At the end it prints the texts
 * of the top window and of a showing dialog, draws them into one bitmap and writes it as a PNG.
 */
package com.selretro.wisdom

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import com.selretro.wisdom.ui.login.StartActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * Starts the backend stand-in and the app from its launcher activity in Robolectric, follows the
 * activities it opens for a while, then prints the visible texts and saves target/screen.png.
 * Run it with `mvn -q test-compile exec:exec@launch`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher : AppTest() {

    @Test
    fun run() {
        // Run time in seconds comes from the launch.seconds property, 6 when unset.
        val seconds = System.getProperty("launch.seconds", "6").toLong()
        var top: Activity = launch(StartActivity::class.java)
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            waitFor { true }
            // Starts may be requested from the activity or from the application context, so both
            // queues are checked.
            val next = org.robolectric.Shadows.shadowOf(top).nextStartedActivity
                ?: org.robolectric.Shadows.shadowOf(app).nextStartedActivity
            if (next != null) {
                @Suppress("UNCHECKED_CAST")
                top = launch(Class.forName(next.component!!.className) as Class<Activity>, next)
            }
            Thread.sleep(100)
        }
        val windows = arrayListOf<View>(top.window.decorView)
        // A showing dialog is a separate window, so it is printed and drawn as well.
        latestDialog()?.takeIf { it.isShowing }?.let { windows.add(it.window!!.decorView) }
        println("Screen: ${top.javaClass.simpleName}")
        windows.forEach { println("Window texts: " + texts(it)) }
        val screen = top.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        windows.forEach { w ->
            canvas.save()
            // Centres each window over the screen; a dialog narrower than the screen is drawn in
            // the middle.
            canvas.translate((screen.width - w.width) / 2f, (screen.height - w.height) / 2f)
            w.draw(canvas)
            canvas.restore()
        }
        val png = File("target/screen.png")
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${png.absolutePath}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Runs this class as a JUnit test, prints each failure's trace and exits with 1 on
            // failure, 0 otherwise.
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
