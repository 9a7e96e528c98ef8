package com.fenvevo.designlib.circuitui.compose.util

import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/**
 * Resolves a colour attribute of the current context's theme. An attribute the theme does not
 * set gives [Color.Unspecified], so the caller's defaults apply.
 */
@Composable
fun colorFromAttr(@AttrRes attr: Int): Color {
    val context = LocalContext.current
    val value = TypedValue()
    if (!context.theme.resolveAttribute(attr, value, true)) return Color.Unspecified
    return Color(if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data)
}
