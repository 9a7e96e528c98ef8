package com.fenvevo.designlib.circuitui.utils

import android.util.TypedValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.fenvevo.designlib.circuitui.R

/**
 * True when the current context's theme is the brand refresh theme, that is when it sets the
 * boolean attribute isBrandRefreshTheme to true.
 */
@Composable
fun isBrandRefreshThemeApplied(): Boolean {
    val value = TypedValue()
    return LocalContext.current.theme.resolveAttribute(R.attr.isBrandRefreshTheme, value, true) && value.data != 0
}
