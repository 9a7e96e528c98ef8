package com.fenvevo.designlib.circuitui.models

import androidx.annotation.ColorRes
import com.fenvevo.designlib.circuitui.R

/**
 * The look of a [com.fenvevo.designlib.circuitui.components.SumUpBadge]: its fill and text colours.
 */
enum class SumUpBadgeStyle(@ColorRes val backgroundColor: Int, @ColorRes val textColor: Int) {
    Neutral(R.color.sumup_views_neutral, R.color.sumup_views_text),
}
