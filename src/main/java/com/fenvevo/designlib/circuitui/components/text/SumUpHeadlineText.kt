/*
 * Shows a headline as an Android view that reads its settings from XML attributes once at
 * construction and draws them with a Compose headline text composable. The init block reads the
 * styled attributes, maps the integer size and decoration attributes to typed values, and copies
 * colour, line limits, gravity, caps, ellipsis, scrolling and test tag into inherited properties.
 * Content reads those properties on each composition, turning gravity into horizontal and vertical
 * alignment inside the theme. textSize and textDecoration are Compose state, so assigning them
 * later from code recomposes the view.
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
import com.fenvevo.designlib.circuitui.R.styleable
import com.fenvevo.designlib.circuitui.components.text.compose.SumUpHeadlineText
import com.fenvevo.designlib.circuitui.components.text.model.SumUpAnnotatedString
import com.fenvevo.designlib.circuitui.compose.theme.OneDesignLanguageTheme
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextDecoration
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextSize
import com.fenvevo.designlib.circuitui.compose.util.toVerticalAlignment

class SumUpHeadlineText @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SumUpBaseText(context, attributeSet, defStyleAttr) {

    /**
     * Compose state, so a later assignment recomposes Content; init always overwrites it through
     * the mapper below.
     */
    var textSize: SumUpTextSize.Headline by mutableStateOf(SumUpTextSize.Headline.M)

    var textDecoration: SumUpTextDecoration by mutableStateOf(SumUpTextDecoration.None)

    init {
        val typedArray = context.theme.obtainStyledAttributes(
            attributeSet,
            styleable.SumUpHeadlineText,
            defStyleAttr,
            0
        )

        text = typedArray.getText(styleable.SumUpHeadlineText_android_text)

        // An absent attribute reads as -1, which falls to the mapper's else branch and gives M.
        textSize = mapTextSizeAttribute(
            typedArray.getInt(styleable.SumUpHeadlineText_headlineTextSize, -1)
        )

        textDecoration = mapTextDecorationAttribute(
            typedArray.getInt(styleable.SumUpHeadlineText_textDecoration, -1)
        )

        setTextColor(typedArray.getColorStateList(styleable.SumUpHeadlineText_android_textColor))

        // singleLine takes priority: when true, both limits become 1 and any minLines or maxLines
        // attribute is ignored.
        if (typedArray.getBoolean(styleable.SumUpHeadlineText_android_singleLine, false)) {
            minLines = 1
            maxLines = 1
        } else {
            // The inherited current values act as fallbacks, so absent attributes leave the base
            // class defaults unchanged.
            minLines = typedArray.getInt(styleable.SumUpHeadlineText_android_minLines, minLines)
            maxLines = typedArray.getInt(styleable.SumUpHeadlineText_android_maxLines, maxLines)
        }

        gravity = typedArray.getInt(styleable.SumUpHeadlineText_android_gravity, gravity)

        allCaps = typedArray.getBoolean(styleable.SumUpHeadlineText_android_textAllCaps, false)

        ellipsize = typedArray.getBoolean(styleable.SumUpHeadlineText_ellipsize, false)

        scrollHorizontally = typedArray.getBoolean(
            styleable.SumUpHeadlineText_android_scrollHorizontally,
            false
        )

        testTag = typedArray.getString(styleable.SumUpHeadlineText_testTag)

        // Called only after every attribute has been read, because a TypedArray must not be read
        // once recycled.
        typedArray.recycle()
    }

    /**
     * 0 gives S and 2 gives L, while any other value, including 1 and the -1 default, gives M.
     */
    private fun mapTextSizeAttribute(value: Int): SumUpTextSize.Headline = when (value) {
        0 -> SumUpTextSize.Headline.S
        2 -> SumUpTextSize.Headline.L
        else -> SumUpTextSize.Headline.M
    }

    /**
     * 1 gives Italic and 2 gives StrikeThrough, while any other value, including 0 and the -1
     * default, gives None.
     */
    private fun mapTextDecorationAttribute(value: Int): SumUpTextDecoration = when (value) {
        1 -> SumUpTextDecoration.Italic
        2 -> SumUpTextDecoration.StrikeThrough
        else -> SumUpTextDecoration.None
    }

    @Composable
    override fun Content() {
        OneDesignLanguageTheme {
            // remember alone would keep the first formatted value forever, so the effect below
            // rewrites it whenever the text or allCaps key differs from the previous composition.
            val textValue = remember { mutableStateOf(format(text, allCaps)) }
            LaunchedEffect(text, allCaps) {
                textValue.value = format(text, allCaps)
            }
            // Gravity is split the same way: the remembered values are refreshed by the effect
            // below when gravity changes.
            val textAlignment = remember { mutableStateOf(gravity.toTextAlignment()) }
            val verticalAlignment =
                remember { mutableStateOf(gravity.toVerticalAlignment()) }
            LaunchedEffect(gravity) {
                textAlignment.value = gravity.toTextAlignment()
                verticalAlignment.value = gravity.toVerticalAlignment()
            }

            // horizontalScroll measures its content with unbounded width, so the text can be wider
            // than the view and scrolled sideways.
            val scrollModifier = if (scrollHorizontally) {
                Modifier.horizontalScroll(rememberScrollState())
            } else {
                Modifier
            }

            // A null or empty tag adds no test tag modifier.
            val testTagModifier = testTag
                ?.takeIf { tag -> tag.isNotEmpty() }
                ?.let { Modifier.testTag(tag = it) }
                ?: Modifier

            val modifier = Modifier
                .wrapContentHeight(verticalAlignment.value)
                .then(scrollModifier)
                .then(testTagModifier)

            // With no text colour set, Color.Unspecified is passed in place of a concrete colour.
            val color = textColor?.let { Color(color = it) } ?: Color.Unspecified

            // When ellipsize is false, text beyond the line limit is clipped.
            val overflow = if (ellipsize) TextOverflow.Ellipsis else TextOverflow.Clip

            // Annotated text keeps its spans, anything else is rendered as plain text
            if (textValue.value is SumUpAnnotatedString) {
                SumUpHeadlineText(
                    (textValue.value as SumUpAnnotatedString).value,
                    modifier,
                    color,
                    textSize,
                    textDecoration,
                    textAlignment.value,
                    overflow,
                    true,
                    maxLines,
                    minLines
                )
            } else {
                SumUpHeadlineText(
                    textValue.value.toString(),
                    modifier,
                    color,
                    textSize,
                    textDecoration,
                    textAlignment.value,
                    overflow,
                    true,
                    maxLines,
                    minLines
                )
            }
        }
    }
}
