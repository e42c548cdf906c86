// Stand-in for the maker's UI library: the row of buttons at the bottom of a page.
package com.dorlarex.ui

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout

class ActionRow(ctx: Context) : LinearLayout(ctx) {
    class Action(val label: String, val primary: Boolean = false, val onClick: () -> Unit)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.END or Gravity.CENTER_VERTICAL
        val m = Ui.dp(ctx, 20f)
        setPadding(m, Ui.dp(ctx, 8f), m, Ui.dp(ctx, 16f))
    }

    /** Replaces the buttons; no argument clears the row. */
    fun set(vararg actions: Action) {
        removeAllViews()
        for (a in actions) addView(
            Ui.button(context, a.label, a.primary, onClick = a.onClick),
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { marginStart = Ui.dp(context, 12f) },
        )
    }
}
