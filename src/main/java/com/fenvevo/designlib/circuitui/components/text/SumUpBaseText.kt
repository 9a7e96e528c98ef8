package com.fenvevo.designlib.circuitui.components.text

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.toUpperCase
import com.fenvevo.designlib.circuitui.components.text.model.SumUpAnnotatedString

/**
 * The base of the text views: a Compose-backed View holding the TextView-like properties that the
 * subclasses read from XML and render in [Content]. Every property is Compose state, so changing it
 * after inflation recomposes the text.
 */
abstract class SumUpBaseText(
    context: Context,
    attributeSet: AttributeSet?,
    defStyleAttr: Int,
) : AbstractComposeView(context, attributeSet, defStyleAttr) {

    var text: CharSequence? by mutableStateOf(null)

    private var textColors: ColorStateList? by mutableStateOf(null)

    /** The default colour of the colours set by [setTextColor], or null when none are set. */
    val textColor: Int?
        get() = textColors?.defaultColor

    var minLines: Int by mutableIntStateOf(1)
    var maxLines: Int by mutableIntStateOf(Int.MAX_VALUE)

    /** An android [Gravity] value: its horizontal bits align the text, its vertical bits place it. */
    var gravity: Int by mutableIntStateOf(Gravity.TOP or Gravity.START)

    var allCaps: Boolean by mutableStateOf(false)
    var ellipsize: Boolean by mutableStateOf(false)
    var scrollHorizontally: Boolean by mutableStateOf(false)
    var testTag: String? by mutableStateOf(null)

    fun setTextColor(colors: ColorStateList?) {
        textColors = colors
    }

    /**
     * Upper-cases [text] when [allCaps] is set; a [SumUpAnnotatedString] keeps its spans. No text
     * gives an empty one.
     */
    fun format(text: CharSequence?, allCaps: Boolean): CharSequence = when {
        text == null -> ""
        !allCaps -> text
        text is SumUpAnnotatedString -> SumUpAnnotatedString(text.value.toUpperCase())
        else -> text.toString().uppercase()
    }
}

/** Maps the horizontal bits of an android [Gravity] value to a [TextAlign] (start when unset). */
fun Int.toTextAlignment(): TextAlign = when (this and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) {
    Gravity.CENTER_HORIZONTAL -> TextAlign.Center
    Gravity.LEFT -> TextAlign.Left
    Gravity.RIGHT -> TextAlign.Right
    Gravity.END -> TextAlign.End
    else -> TextAlign.Start
}
