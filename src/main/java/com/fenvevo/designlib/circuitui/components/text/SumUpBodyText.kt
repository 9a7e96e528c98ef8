/*
 * An Android View reads its XML attributes into Compose state and draws them as themed body text
 * through the SumUpBodyText composable. The init block maps the raw styled-attribute values onto
 * the inherited text, line, gravity and flag properties and onto three state-backed styling
 * properties. Content runs later, inside the theme. It recomputes the formatted text and the
 * alignments whenever their source values change, builds a modifier chain, and passes everything
 * to the composable. The composable is called with an annotated string or with a plain string,
 * depending on what formatting produced.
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
import com.fenvevo.designlib.circuitui.components.text.compose.SumUpBodyText
import com.fenvevo.designlib.circuitui.components.text.model.SumUpAnnotatedString
import com.fenvevo.designlib.circuitui.compose.theme.OneDesignLanguageTheme
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextDecoration
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextSize
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextWeight
import com.fenvevo.designlib.circuitui.compose.util.toVerticalAlignment

class SumUpBodyText @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : SumUpBaseText(
    context = context,
    attributeSet = attributeSet,
    defStyleAttr = defStyleAttr,
) {

    /**
     * Backed by mutableStateOf, so assigning a new size after inflation triggers recomposition of
     * any Content that read it. The same holds for textWeight and textDecoration.
     */
    var textSize: SumUpTextSize.Body by mutableStateOf(SumUpTextSize.Body.M)

    var textWeight: SumUpTextWeight.Body by mutableStateOf(SumUpTextWeight.Body.Regular)

    var textDecoration: SumUpTextDecoration by mutableStateOf(SumUpTextDecoration.None)

    init {
        // Passes 0 as defStyleRes, so only the attribute set and defStyleAttr supply values. The
        // returned array must be released by the recycle call at the end of init.
        val styledAttributes = context.obtainStyledAttributes(
            attributeSet,
            R.styleable.SumUpBodyText,
            defStyleAttr,
            0
        )

        text = styledAttributes.getText(R.styleable.SumUpBodyText_android_text)
        // Reads -1 when the attribute is absent, and the mapper's else branch turns -1 into the M
        // default.
        textSize = mapTextSizeAttribute(
            styledAttributes.getInt(
                R.styleable.SumUpBodyText_bodyTextSize,
                -1
            )
        )
        textWeight = mapTextWeightAttribute(
            styledAttributes.getInt(
                R.styleable.SumUpBodyText_bodyTextWeight,
                -1
            )
        )
        textDecoration = mapTextDecorationAttribute(styledAttributes.getInt(R.styleable.SumUpBodyText_textDecoration, -1))
        setTextColor(styledAttributes.getColorStateList(R.styleable.SumUpBodyText_android_textColor))

        // singleLine takes precedence and forces exactly one line. Otherwise the current minLines
        // and maxLines serve as defaults, so unset attributes leave them unchanged.
        if (styledAttributes.getBoolean(R.styleable.SumUpBodyText_android_singleLine, false)) {
            minLines = 1
            maxLines = 1
        } else {
            minLines = styledAttributes.getInt(R.styleable.SumUpBodyText_android_minLines, minLines)
            maxLines = styledAttributes.getInt(R.styleable.SumUpBodyText_android_maxLines, maxLines)
        }

        gravity = styledAttributes.getInt(R.styleable.SumUpBodyText_android_gravity, gravity)
        allCaps = styledAttributes.getBoolean(R.styleable.SumUpBodyText_android_textAllCaps, false)
        ellipsize = styledAttributes.getBoolean(R.styleable.SumUpBodyText_ellipsize, false)
        scrollHorizontally =
            styledAttributes.getBoolean(R.styleable.SumUpBodyText_android_scrollHorizontally, false)
        // Null when the attribute is absent. An empty string is filtered out later in Content.
        testTag = styledAttributes.getString(R.styleable.SumUpBodyText_testTag)

        // Must come after every read, because the typed array may not be used once it is recycled.
        styledAttributes.recycle()
    }

    @Composable
    override fun Content() {
        OneDesignLanguageTheme {
            // remember seeds the value only on the first composition. The LaunchedEffect below
            // recomputes it whenever text or allCaps changes between compositions.
            val formattedText = remember { mutableStateOf(format(text = text, allCaps = allCaps)) }
            LaunchedEffect(key1 = text, key2 = allCaps) {
                formattedText.value = format(text = text, allCaps = allCaps)
            }

            // Horizontal and vertical alignment are both derived from the single gravity value and
            // refreshed together when gravity changes.
            val textAlignment = remember { mutableStateOf(gravity.toTextAlignment()) }
            val verticalAlignment = remember { mutableStateOf(gravity.toVerticalAlignment()) }
            LaunchedEffect(key1 = gravity, block = {
                textAlignment.value = gravity.toTextAlignment()
                verticalAlignment.value = gravity.toVerticalAlignment()
            })

            // rememberScrollState is called only while scrollHorizontally is true, so toggling the
            // flag drops the scroll position.
            val horizontalScrollModifier = if (scrollHorizontally) Modifier.horizontalScroll(rememberScrollState()) else Modifier
            // Both a null tag and an empty tag yield a plain Modifier with no test tag.
            val testTagModifier = testTag?.let { if (it.isNotEmpty()) Modifier.testTag(it) else null } ?: Modifier
            // Vertical alignment is applied first, then scrolling, then the tag.
            val modifier = Modifier
                .wrapContentHeight(verticalAlignment.value)
                .then(horizontalScrollModifier)
                .then(testTagModifier)

            // A null textColor becomes Color.Unspecified rather than a concrete colour.
            val color = textColor?.let { Color(it) } ?: Color.Unspecified

            // An annotated result is unwrapped through .value, and any other value is converted
            // with toString. Both branches pass identical styling, and ellipsize picks Ellipsis
            // over Clip.
            when (val text = formattedText.value) {
                is SumUpAnnotatedString -> SumUpBodyText(
                    text = text.value,
                    modifier = modifier,
                    color = color,
                    size = textSize,
                    weight = textWeight,
                    decoration = textDecoration,
                    textAlign = textAlignment.value,
                    overflow = if (ellipsize) TextOverflow.Ellipsis else TextOverflow.Clip,
                    softWrap = true,
                    maxLines = maxLines,
                    minLines = minLines,
                )

                else -> SumUpBodyText(
                    text = formattedText.value.toString(),
                    modifier = modifier,
                    color = color,
                    size = textSize,
                    weight = textWeight,
                    decoration = textDecoration,
                    textAlign = textAlignment.value,
                    overflow = if (ellipsize) TextOverflow.Ellipsis else TextOverflow.Clip,
                    softWrap = true,
                    maxLines = maxLines,
                    minLines = minLines,
                )
            }
        }
    }

    /**
     * Maps the attribute's integer value to a body size. For example, 2 gives L, while -1 or any
     * unknown value such as 5 gives M, which matches the property's default.
     */
    private fun mapTextSizeAttribute(attributeValue: Int): SumUpTextSize.Body {
        return when (attributeValue) {
            0 -> SumUpTextSize.Body.S
            1 -> SumUpTextSize.Body.M
            2 -> SumUpTextSize.Body.L
            else -> SumUpTextSize.Body.M
        }
    }

    /**
     * Maps the attribute's integer value to a weight. For example, 1 gives Semibold, and a missing
     * attribute, read as -1, falls back to Regular.
     */
    private fun mapTextWeightAttribute(attributeValue: Int): SumUpTextWeight.Body {
        return when (attributeValue) {
            0 -> SumUpTextWeight.Body.Regular
            1 -> SumUpTextWeight.Body.Semibold
            2 -> SumUpTextWeight.Body.Bold
            else -> SumUpTextWeight.Body.Regular
        }
    }

    /**
     * Maps the attribute's integer value to a decoration. For example, 2 gives StrikeThrough, and
     * any value outside 0 to 2 falls back to None.
     */
    private fun mapTextDecorationAttribute(attributeValue: Int): SumUpTextDecoration {
        return when (attributeValue) {
            0 -> SumUpTextDecoration.None
            1 -> SumUpTextDecoration.Italic
            2 -> SumUpTextDecoration.StrikeThrough
            else -> SumUpTextDecoration.None
        }
    }
}
