package com.fenvevo.designlib.circuitui.components

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.widget.TextView

/** A text button with an optional icon, styled by type, size and a destructive flag. */
class SumUpButton(context: Context) : SumUpButtonBase(context) {

    private val iconView = ImageView(context).apply { visibility = GONE }
    private val label = TextView(context)

    var text: CharSequence
        get() = label.text
        set(value) {
            label.text = value
        }

    var icon: Drawable?
        get() = iconView.drawable
        set(value) {
            iconView.setImageDrawable(value)
            iconView.visibility = if (value == null) GONE else VISIBLE
        }

    /**
     * Icon position as MaterialButton's gravity values: 3 (end) and 4 (text end) put the icon after
     * the text, every other value before it.
     */
    var iconGravity: Int = 2
        set(value) {
            field = value
            removeView(iconView)
            addView(iconView, if (value == 3 || value == 4) 1 else 0)
        }

    init {
        addView(iconView)
        addView(label)
    }
}
