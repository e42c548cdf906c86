// Stand-in for the maker's UI library: the app's two colours, dark ink on light paper.
package com.dorlarex.ui

import android.app.Activity
import android.graphics.Color

object Palette {
    val PAPER = Color.rgb(0xFA, 0xFA, 0xF7)
    val INK = Color.rgb(0x1B, 0x1F, 0x24)
    internal val PRESSED = Color.rgb(0x9E, 0xA7, 0xB3)

    /** The window and its system bars in paper, with dark bar icons. */
    fun apply(a: Activity) {
        a.window.decorView.setBackgroundColor(PAPER)
        a.window.insetsController?.setSystemBarsAppearance(
            android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
            android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
        )
    }
}
