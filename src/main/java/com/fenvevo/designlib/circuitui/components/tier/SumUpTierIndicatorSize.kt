package com.fenvevo.designlib.circuitui.components.tier

import androidx.annotation.DimenRes
import com.fenvevo.designlib.circuitui.R

/**
 * The text size of a tier indicator.
 */
enum class SumUpTierIndicatorSize(@DimenRes val textSize: Int) {
    S(R.dimen.sumup_views_tier_s),
}
