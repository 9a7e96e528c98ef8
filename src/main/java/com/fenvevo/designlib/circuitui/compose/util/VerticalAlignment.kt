package com.fenvevo.designlib.circuitui.compose.util

import android.view.Gravity
import androidx.compose.ui.Alignment

/** Maps the vertical bits of an android [Gravity] value to a Compose vertical alignment (top when unset). */
fun Int.toVerticalAlignment(): Alignment.Vertical = when (this and Gravity.VERTICAL_GRAVITY_MASK) {
    Gravity.CENTER_VERTICAL -> Alignment.CenterVertically
    Gravity.BOTTOM -> Alignment.Bottom
    else -> Alignment.Top
}
