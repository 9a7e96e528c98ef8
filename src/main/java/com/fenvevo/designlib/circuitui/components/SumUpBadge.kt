package com.fenvevo.designlib.circuitui.components

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.fenvevo.designlib.circuitui.R
import com.fenvevo.designlib.circuitui.models.SumUpBadgeStyle

/**
 * A rounded badge that shows a short text in the colours of its [style].
 */
class SumUpBadge(context: Context) : TextView(context) {

    var style: SumUpBadgeStyle = SumUpBadgeStyle.Neutral
        set(value) {
            field = value
            background = GradientDrawable().apply {
                cornerRadius = resources.getDimension(R.dimen.sumup_views_corner)
                setColor(ContextCompat.getColor(context, value.backgroundColor))
            }
            setTextColor(ContextCompat.getColor(context, value.textColor))
        }

    init {
        gravity = Gravity.CENTER
        val padding = resources.getDimensionPixelSize(R.dimen.sumup_views_gap)
        setPadding(padding, 0, padding, 0)
        style = SumUpBadgeStyle.Neutral
    }
}
