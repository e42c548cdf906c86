// The start: runs the app in Robolectric as its host would (README, ./start), taps what the
// command line names and prints each page. Options come as system properties from ./start.
package com.dorlarex.start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import com.dorlarex.appsetup.MainActivity
import com.dorlarex.appsetup.SetupStepActivity
import com.dorlarex.standin.DeviceStandIn
import com.dorlarex.standin.Publishers
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    /**
     * Splits a system property on '|' and drops blank items, so an unset or empty property gives
     * an empty list.
     */
    private fun list(name: String) = System.getProperty(name, "").split('|').filter { it.isNotBlank() }

    @Test
    fun run() {
        // Each start.device item is id:code:sha; fewer than three parts makes the destructuring
        // throw, and a non-numeric code fails toLong, either of which ends the run.
        val held = list("start.device").map { it.split(':').let { (id, code, sha) -> DeviceStandIn.Held(id, code.toLong(), sha) } }
        val carried = list("start.published").map {
            // start.published items are id:code:name:sdk; when none are given, prepare gets
            // Publishers.defaults() instead.
            it.split(':').let { (id, code, name, sdk) -> Publishers.Carried(id, code.toLong(), name, sdk.toInt()) }
        }
        Host.prepare(RuntimeEnvironment.getApplication(), held, carried.ifEmpty { Publishers.defaults() })
        val cls = if (System.getProperty("start.setup") == "true") SetupStepActivity::class.java else MainActivity::class.java
        val a: Activity = Robolectric.buildActivity(cls).setup().get()
        Host.settle()
        print(Host.page(a))
        // Taps run in order, each echoed after "> " with the page it leads to; once the activity
        // is finishing, the remaining taps are skipped.
        for (label in list("start.taps")) {
            if (a.isFinishing) break
            println("\n> $label")
            // An unknown label prints the labels the page does offer, then rethrows so the run
            // fails.
            try { Host.tap(a, label) } catch (e: AssertionError) { println(e.message); throw e }
            print(Host.page(a))
        }
        if (a.isFinishing) println("\nResult: " + if (shadowOf(a).resultCode == Activity.RESULT_OK) "OK" else "CANCELED")

        val root = a.window.decorView
        // The screenshot takes the decor view's laid-out size and is written as start.png in
        // stub.dir, or in target when that property is unset.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val png = File(System.getProperty("stub.dir", "target"), "start.png")
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("\nScreenshot: $png")
    }
}
