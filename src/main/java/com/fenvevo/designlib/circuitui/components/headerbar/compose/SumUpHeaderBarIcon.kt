package com.fenvevo.designlib.circuitui.components.headerbar.compose

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.fenvevo.designlib.circuitui.R

/** The standard header bar icons; [iconResId] is a vector drawable. */
sealed class SumUpHeaderBarIcon(@DrawableRes val iconResId: Int) {

    /** Navigation icons, each with a localized description and a test tag. */
    sealed class Navigation(
        @DrawableRes iconResId: Int,
        @StringRes private val contentDescriptionResId: Int,
        val testTag: String,
    ) : SumUpHeaderBarIcon(iconResId) {

        @Composable
        fun contentDescription(): String = stringResource(contentDescriptionResId)

        data object Back : Navigation(
            R.drawable.sumup_ic_header_back_24,
            R.string.circuit_navigationHeader_backButton_contentDescription,
            "headerBarNavigationBack",
        )

        data object Close : Navigation(
            R.drawable.sumup_ic_header_close_24,
            R.string.circuit_navigationHeader_closeButton_contentDescription,
            "headerBarNavigationClose",
        )
    }

    /** Action icons; the caller gives each its description. */
    sealed class Action(@DrawableRes iconResId: Int) : SumUpHeaderBarIcon(iconResId) {
        data object Close : Action(R.drawable.sumup_ic_header_close_24)
        data object Settings : Action(R.drawable.sumup_ic_header_settings_24)
    }
}
