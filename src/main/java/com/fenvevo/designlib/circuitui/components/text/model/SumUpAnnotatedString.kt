package com.fenvevo.designlib.circuitui.components.text.model

import androidx.compose.ui.text.AnnotatedString

/**
 * A text for the text views that carries Compose span styles: set as a view's text, it reaches the
 * text composable as its [value], spans included.
 */
class SumUpAnnotatedString(val value: AnnotatedString) : CharSequence by value {
    override fun toString(): String = value.text
}
