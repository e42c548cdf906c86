// Stand-in for the maker's UI library (com.dorlarex.ui), which is not in this repository: plain
// Android views with only the members the app calls.
package com.dorlarex.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.util.TypedValue
import android.view.View
import android.view.WindowInsets
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

object Ui {
    fun dp(ctx: Context, v: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, ctx.resources.displayMetrics).toInt()

    /** A length that grows with the user's text size. */
    fun dpText(ctx: Context, v: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, ctx.resources.displayMetrics).toInt()

    fun vertical(ctx: Context) = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    /** Takes the height left over in a vertical layout. */
    fun fill() = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)

    fun matchWrap() = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

    fun text(ctx: Context, text: String, sp: Float, weight: Int = 400) = TextView(ctx).apply {
        this.text = text
        setTextColor(Palette.INK)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        typeface = Typeface.create(Typeface.DEFAULT, weight, false)
    }

    /** Primary: light text on ink; otherwise ink on paper with an ink border. Pressed shows a ripple. */
    fun button(
        ctx: Context, label: String, primary: Boolean,
        heightDp: Float = 48f, textSp: Float = 16f, onClick: () -> Unit,
    ) = Button(ctx).apply {
        text = label
        isAllCaps = false
        minHeight = dpText(ctx, heightDp)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSp)
        setTextColor(if (primary) Palette.PAPER else Palette.INK)
        val shape = rounded(ctx, if (primary) Palette.INK else Palette.PAPER, Palette.INK, 24f, 1.5f)
        background = RippleDrawable(ColorStateList.valueOf(Palette.PRESSED), shape, null)
        setPadding(dp(ctx, 20f), 0, dp(ctx, 20f), 0)
        setOnClickListener { onClick() }
    }

    fun rounded(ctx: Context, fill: Int, stroke: Int, radiusDp: Float, strokeDp: Float) = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(ctx, radiusDp).toFloat()
        setStroke(maxOf(1, dp(ctx, strokeDp)), stroke)
    }

    /** A one-pixel ink rule across the width. */
    fun hairline(ctx: Context) = View(ctx).apply {
        setBackgroundColor(Palette.INK)
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
    }

    /** Pads [v] by the system bars' insets. */
    fun insetForSystemBars(v: View) {
        v.setOnApplyWindowInsetsListener { view, insets ->
            val bars = insets.getInsets(WindowInsets.Type.systemBars())
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            WindowInsets.CONSUMED
        }
    }
}
