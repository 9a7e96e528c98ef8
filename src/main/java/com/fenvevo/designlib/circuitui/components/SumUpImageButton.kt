package com.fenvevo.designlib.circuitui.components

import android.content.Context
import android.widget.ImageView
import androidx.annotation.DrawableRes

/** The icon-only variant of [SumUpButton]. */
class SumUpImageButton(context: Context) : SumUpButtonBase(context) {

    private val image = ImageView(context)

    init {
        addView(image)
    }

    fun setImageResource(@DrawableRes resId: Int) {
        image.setImageResource(resId)
    }
}
