// The host's part of a run in Robolectric, shared by the start (host/Start.kt) and the tests: it readies
// the device and the publishers' stand-ins (stubs/host), lets the app's background work finish,
// reads the page as the user sees it and taps what the user would tap.
package com.dorlarex.start

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.dorlarex.appsetup.Work
import com.dorlarex.standin.DeviceStandIn
import com.dorlarex.standin.Publishers
import org.robolectric.Shadows.shadowOf

object Host {
    fun prepare(
        ctx: Context,
        held: List<DeviceStandIn.Held> = emptyList(),
        carried: List<Publishers.Carried> = Publishers.defaults(),
    ) {
        DeviceStandIn.setUp(ctx, held)
        Publishers.carry(carried)
        Publishers.start()
        Work.resetForTest()
        Work.initForTest(ctx)
    }

    /** Idles the main looper until Work is no longer checking, running or removing. */
    fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 180_000
        while (true) {
            looper.idle()
            val worker = Thread.getAllStackTraces().keys.any { it.name == "appsetup" && it.isAlive }
            val busy = Work.phase in listOf(Work.Phase.CHECKING, Work.Phase.RUNNING, Work.Phase.REMOVING)
            if (!worker && !busy && looper.isIdle) return
            if (System.currentTimeMillis() > deadline) throw AssertionError("the app's work did not finish")
            Thread.sleep(10)
        }
    }

    /** What the page shows, in order: buttons, cards (not their insides) and texts. */
    private fun shown(v: View): List<View> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView || isControl(v) -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { shown(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun isControl(v: View) = v is Button || (v.isClickable && v.contentDescription != null)

    /** The page in order: texts, [ buttons ] and [ cards ]. */
    fun page(a: Activity): String = shown(a.window.decorView).joinToString("") { v ->
        when {
            v is Button -> "[ ${v.text} ]\n"
            v is TextView -> "${v.text}\n"
            else -> "[ ${texts(v).joinToString(" / ")} ]\n"
        }
    }

    /** Taps the button or card labelled [label], then settles unless told not to. */
    fun tap(a: Activity, label: String, settle: Boolean = true) {
        val all = shown(a.window.decorView).filter(::isControl)
        val v = all.firstOrNull { label(it) == label }
            ?: throw AssertionError("No \"$label\" on this page. It has: ${all.joinToString { "\"${label(it)}\"" }}")
        v.performClick()
        if (settle) settle()
    }

    private fun label(v: View) = if (v is Button) v.text.toString() else v.contentDescription.toString()

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
