package com.fenvevo.designlib.circuitui.components.tier

/**
 * The tier a [com.fenvevo.designlib.circuitui.components.SumUpNotificationBanner] can show
 * instead of an image; the banner shows its name.
 */
enum class SumUpTierIndicatorType
