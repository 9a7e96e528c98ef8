package com.fenvevo.designlib.circuitui.models

import androidx.annotation.ColorRes
import com.fenvevo.designlib.circuitui.R

/**
 * The colour of a [com.fenvevo.designlib.circuitui.components.SumUpIndeterminate] status dot.
 */
enum class SumUpIndeterminateStyle(@ColorRes val color: Int) {
    Neutral(R.color.sumup_views_neutral_strong),
    Success(R.color.sumup_views_success),
}
