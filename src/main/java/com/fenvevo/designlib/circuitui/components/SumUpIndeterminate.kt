package com.fenvevo.designlib.circuitui.components

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import androidx.core.content.ContextCompat
import com.fenvevo.designlib.circuitui.R
import com.fenvevo.designlib.circuitui.models.SumUpIndeterminateStyle

/**
 * A status dot in the colour of its [style].
 */
class SumUpIndeterminate(context: Context) : View(context) {

    var style: SumUpIndeterminateStyle = SumUpIndeterminateStyle.Neutral
        set(value) {
            field = value
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(ContextCompat.getColor(context, value.color))
            }
        }

    init {
        style = SumUpIndeterminateStyle.Neutral
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = resources.getDimensionPixelSize(R.dimen.sumup_views_dot)
        setMeasuredDimension(size, size)
    }
}
