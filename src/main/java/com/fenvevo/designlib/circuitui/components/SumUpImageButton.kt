package com.fenvevo.designlib.circuitui.components

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.annotation.DrawableRes

/** The icon-only variant of [SumUpButton]. */
class SumUpImageButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : SumUpButtonBase(context, attrs, defStyleAttr) {

    private val image = ImageView(context)

    init {
        addView(image)
    }

    fun setImageResource(@DrawableRes resId: Int) {
        image.setImageResource(resId)
    }
}
