/*
 * An Android view that reads numeral-text XML attributes into its properties once, in the init
 * block, and draws them with a Compose numeral-text composable. The size and decoration are
 * Compose state, so assigning them later causes the content reading them to recompose. Content
 * wraps everything in the theme and keeps the formatted text and both alignments in remembered
 * state. LaunchedEffect blocks refresh that state when a recomposition sees a changed key. It then
 * builds one modifier chain and passes every display property to the composable.
 */
package com.fenvevo.designlib.circuitui.components.text

import android.content.Context
import android.util.AttributeSet
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import com.fenvevo.designlib.circuitui.R
import com.fenvevo.designlib.circuitui.components.text.compose.SumUpNumeralText
import com.fenvevo.designlib.circuitui.components.text.model.SumUpAnnotatedString
import com.fenvevo.designlib.circuitui.compose.theme.OneDesignLanguageTheme
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextDecoration
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextSize
import com.fenvevo.designlib.circuitui.compose.util.toVerticalAlignment

class SumUpNumeralText @JvmOverloads constructor(
    context: Context,
    attributes: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : SumUpBaseText(context, attributes, defStyleAttr) {
    /**
     * Backed by Compose state, so setting this after construction redraws the text; the init block
     * always overwrites the default through the size mapping.
     */
    var textSize: SumUpTextSize.Numeral by mutableStateOf(SumUpTextSize.Numeral.M)
    var textDecoration: SumUpTextDecoration by mutableStateOf(SumUpTextDecoration.None)

    init {
        // The last argument, defStyleRes, is 0, so defaults come only from defStyleAttr and the
        // theme; every read must happen before the recycle call at the end of init.
        val typedArray = context.theme.obtainStyledAttributes(
            attributes,
            R.styleable.SumUpNumeralText,
            defStyleAttr,
            0
        )

        text = typedArray.getText(R.styleable.SumUpNumeralText_android_text)
        // A missing attribute yields -1, which falls to the mapping's else branch and gives M.
        textSize = mapTextSizeAttribute(
            typedArray.getInt(
                R.styleable.SumUpNumeralText_numeralTextSize,
                -1
            )
        )
        textDecoration = mapTextDecorationAttribute(
            typedArray.getInt(
                R.styleable.SumUpNumeralText_textDecoration,
                -1
            )
        )
        setTextColor(typedArray.getColorStateList(R.styleable.SumUpNumeralText_android_textColor))

        // singleLine takes priority: when true it forces one line, and any minLines or maxLines
        // attributes are ignored.
        if (typedArray.getBoolean(R.styleable.SumUpNumeralText_android_singleLine, false)) {
            minLines = 1
            maxLines = 1
        } else {
            // Using the current value as the fallback keeps whatever the base class already holds
            // when the attribute is absent.
            minLines = typedArray.getInt(R.styleable.SumUpNumeralText_android_minLines, minLines)
            maxLines = typedArray.getInt(R.styleable.SumUpNumeralText_android_maxLines, maxLines)
        }

        gravity = typedArray.getInt(R.styleable.SumUpNumeralText_android_gravity, gravity)
        allCaps = typedArray.getBoolean(R.styleable.SumUpNumeralText_android_textAllCaps, false)
        ellipsize = typedArray.getBoolean(R.styleable.SumUpNumeralText_ellipsize, false)
        scrollHorizontally = typedArray.getBoolean(R.styleable.SumUpNumeralText_android_scrollHorizontally, false)

        testTag = typedArray.getString(R.styleable.SumUpNumeralText_testTag)
        typedArray.recycle()
    }

    @Composable
    override fun Content() {
        OneDesignLanguageTheme {
            // The initial value is computed only on the first composition; later changes reach it
            // only through the LaunchedEffect below.
            val stateText = remember { mutableStateOf(format(this.text, this.allCaps)) }
            // Re-format the displayed text whenever the text or the all-caps flag changes
            LaunchedEffect(this.text, this.allCaps) {
                stateText.value = format(text, allCaps)
            }

            // Each alignment is remembered without a key, so it holds the first gravity until the
            // effect below rewrites it.
            val horizontalAlignment = remember { mutableStateOf(this.gravity.toTextAlignment()) }
            val verticalAlignment = remember { mutableStateOf(this.gravity.toVerticalAlignment()) }
            // Keep both alignments in sync with the view's gravity
            LaunchedEffect(this.gravity) {
                horizontalAlignment.value = gravity.toTextAlignment()
                verticalAlignment.value = gravity.toVerticalAlignment()
            }

            val scrollModifier = if (scrollHorizontally) {
                Modifier.horizontalScroll(rememberScrollState())
            } else {
                Modifier
            }

            // An empty tag counts as no tag, so Modifier.testTag is applied only for a non-empty
            // string.
            val testTagModifier = testTag?.takeIf { it.isNotEmpty() }?.let {
                Modifier.testTag(it)
            } ?: Modifier
            // Vertical alignment from gravity is applied through wrapContentHeight, which
            // positions the text when its container is taller than the text.
            val sumUpTextModifier = Modifier.wrapContentHeight(verticalAlignment.value)
                .then(scrollModifier)
                .then(testTagModifier)

            // An annotated value is unwrapped so its styling reaches the composable; any other
            // value is passed as its toString() result.
            when (val textValue = stateText.value) {
                is SumUpAnnotatedString -> {
                    // textColor is an ARGB int, and a null color becomes Color.Unspecified so the
                    // composable picks its own color; ellipsize true gives Ellipsis, otherwise
                    // overflow past maxLines is clipped.
                    SumUpNumeralText(
                        text = textValue.value,
                        modifier = sumUpTextModifier,
                        color = this.textColor?.let { Color(it) } ?: Color.Unspecified,
                        size = textSize,
                        decoration = textDecoration,
                        textAlign = horizontalAlignment.value,
                        overflow = if (ellipsize) TextOverflow.Ellipsis else TextOverflow.Clip,
                        softWrap = true,
                        maxLines = maxLines,
                        minLines = minLines
                    )
                }
                else -> {
                    SumUpNumeralText(
                        text = textValue.toString(),
                        modifier = sumUpTextModifier,
                        color = this.textColor?.let { Color(it) } ?: Color.Unspecified,
                        size = textSize,
                        decoration = textDecoration,
                        textAlign = horizontalAlignment.value,
                        overflow = if (ellipsize) TextOverflow.Ellipsis else TextOverflow.Clip,
                        softWrap = true,
                        maxLines = maxLines,
                        minLines = minLines
                    )
                }
            }
        }
    }

    /**
     * Maps attribute ints to sizes, for example 0 → S and 2 → L; -1 or any unknown value such as 3
     * gives M.
     */
    private fun mapTextSizeAttribute(value: Int): SumUpTextSize.Numeral = when (value) {
        0 -> SumUpTextSize.Numeral.S
        1 -> SumUpTextSize.Numeral.M
        2 -> SumUpTextSize.Numeral.L
        else -> SumUpTextSize.Numeral.M
    }

    /**
     * Same scheme for decoration: 1 → Italic, 2 → StrikeThrough, and 0, -1 or any other value →
     * None.
     */
    private fun mapTextDecorationAttribute(value: Int): SumUpTextDecoration = when (value) {
        0 -> SumUpTextDecoration.None
        1 -> SumUpTextDecoration.Italic
        2 -> SumUpTextDecoration.StrikeThrough
        else -> SumUpTextDecoration.None
    }
}
