package com.fenvevo.designlib.circuitui.components

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.fenvevo.designlib.circuitui.models.SumUpButtonType

/**
 * Base of the classic button views: a clickable horizontal row whose background, content colour,
 * text size and height follow [type], [size], [isDestructive] and the enabled state. Every text
 * and image child takes the content colour.
 */
open class SumUpButtonBase(context: Context) : LinearLayout(context) {

    /** Sets the text size and the shape (height and corner radius) of the button. */
    enum class ButtonSize(val textSizeSp: Float, val heightDp: Int) {
        KILO(14f, 32),
        GIGA(16f, 48),
        TERA(18f, 56),
    }

    var type: SumUpButtonType = SumUpButtonType.PRIMARY
        set(value) {
            field = value
            applyStyle()
        }
    var size: ButtonSize = ButtonSize.GIGA
        set(value) {
            field = value
            applyStyle()
        }
    var isDestructive: Boolean = false
        set(value) {
            field = value
            applyStyle()
        }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        isClickable = true
        isFocusable = true
        applyStyle()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        applyStyle()
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        applyStyle()
    }

    private fun applyStyle() {
        val density = resources.displayMetrics.density
        val accent = if (isDestructive) DESTRUCTIVE else ACCENT
        // Primary is filled, so its content is white; secondary and tertiary draw in the accent.
        val content = when {
            !isEnabled -> DISABLED_CONTENT
            type == SumUpButtonType.PRIMARY -> Color.WHITE
            else -> accent
        }
        background = GradientDrawable().apply {
            cornerRadius = size.heightDp * density / 2
            setColor(
                when {
                    type != SumUpButtonType.PRIMARY -> Color.TRANSPARENT
                    isEnabled -> accent
                    else -> DISABLED_FILL
                }
            )
            if (type == SumUpButtonType.SECONDARY) setStroke(density.toInt(), content)
        }
        minimumHeight = (size.heightDp * density).toInt()
        val padding = (16 * density).toInt()
        setPadding(padding, 0, padding, 0)
        for (index in 0 until childCount) {
            when (val child = getChildAt(index)) {
                is TextView -> {
                    child.setTextColor(content)
                    child.textSize = size.textSizeSp
                }
                is ImageView -> child.imageTintList = ColorStateList.valueOf(content)
            }
        }
    }

    private companion object {
        const val ACCENT = 0xFF3063E9.toInt()
        const val DESTRUCTIVE = 0xFFDE331D.toInt()
        const val DISABLED_FILL = 0xFFE6E6E6.toInt()
        const val DISABLED_CONTENT = 0xFF8C8C8C.toInt()
    }
}
