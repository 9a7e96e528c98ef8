/*
 * Maps each notification banner style to the colour resource of its background; System is the one
 * style defined.
 */
package com.fenvevo.designlib.circuitui.models

import androidx.annotation.ColorRes
import com.fenvevo.designlib.circuitui.R

/**
 * The background of a [com.fenvevo.designlib.circuitui.components.SumUpNotificationBanner].
 */
enum class SumUpNotificationBannerStyle(@ColorRes val backgroundColor: Int) {
    System(R.color.sumup_views_system_background),
}
