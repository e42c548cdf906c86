// Stand-in for the maker's UI library: the page header, a navigation button above the title.
package com.dorlarex.ui

import android.content.Context
import android.widget.LinearLayout

class HeaderView(ctx: Context) : LinearLayout(ctx) {
    private val nav = Ui.button(ctx, "", primary = false, heightDp = 40f, textSp = 15f) { onNav() }
    private val title = Ui.text(ctx, "", 15f, 700)
    private var onNav: () -> Unit = {}

    init {
        orientation = VERTICAL
        val m = Ui.dp(ctx, 20f)
        setPadding(m, Ui.dp(ctx, 12f), m, Ui.dp(ctx, 4f))
        addView(nav, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(title, Ui.matchWrap().apply { topMargin = Ui.dp(ctx, 8f) })
    }

    fun setTitle(text: String) { title.text = text }

    /** The label is a button that calls [onClick]. */
    fun setNavigation(label: String, onClick: () -> Unit) {
        nav.text = label
        onNav = onClick
    }
}
