package com.fenvevo.designlib.circuitui.components

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes

/** A button with an optional icon and start text, and extra information at its end. */
class SumUpMultiInfoButton(context: Context) : SumUpButtonBase(context) {

    private val icon = ImageView(context).apply { visibility = GONE }
    private val start = TextView(context)
    private val end = TextView(context)

    var startText: CharSequence
        get() = start.text
        set(value) {
            start.text = value
        }

    init {
        size = ButtonSize.TERA
        addView(icon)
        // The start text takes the free width, which pushes the end text to the end.
        addView(start, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(end)
    }

    fun setIcon(@DrawableRes resId: Int) {
        icon.setImageResource(resId)
        icon.visibility = VISIBLE
    }

    fun setEndText(text: CharSequence) {
        end.text = text
    }
}
