/*
 * Runs the app inside Robolectric for a stretch of wall-clock time and saves a picture of its
 * window. The stub-server rule is up before the activity is built through its whole lifecycle. The
 * main looper is then pumped until the deadline, and the decor view is drawn into a PNG.
 */
package com.dradavio.peer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.dradavio.peer.ui.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The README's start command, not a test: Robolectric as the host starts PeerApp and the launcher
 * activity the way Android does, against the stub server, keeps the main looper running for
 * -Dpeer.runSeconds (default 20) and writes the screen to target/app-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp")
class AppHostRun {
    @get:Rule val stub = StubServerRule()

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The property is in seconds and defaults to 20, giving a deadline 20 000 ms from now. A
        // value that is not a number makes toLong throw before the loop starts.
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("peer.runSeconds") ?: "20").toLong()
        while (System.currentTimeMillis() < end) {
            // Idling 100 ms of the paused looper's clock and then sleeping 100 ms of real time
            // keeps posted work and background threads moving at roughly the same pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        val view = activity.window.decorView
        // The width and height are those left by layout during setup(), so the bitmap covers the
        // whole window.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("AppHostRun: screen written to target/app-start.png")
    }
}
