/*
 * An Android View that reads its XML attributes once, at construction, into Compose-observed and
 * base-class properties, then draws them with a Compose display-text composable. The init block
 * pulls text, size, weight, decoration, color, line limits, gravity, caps, ellipsizing, scrolling
 * and a test tag from one styled attribute array. Three mapping functions turn the integer enum
 * attributes into display types, falling back to the same defaults as the property initializers.
 * Content wraps the drawing in the theme, formats the text and alignment keyed on text, allCaps
 * and gravity, and picks the annotated or plain-string overload.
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
import com.fenvevo.designlib.circuitui.components.text.compose.SumUpDisplayText
import com.fenvevo.designlib.circuitui.components.text.model.SumUpAnnotatedString
import com.fenvevo.designlib.circuitui.compose.theme.OneDesignLanguageTheme
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextDecoration
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextSize
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextWeight
import com.fenvevo.designlib.circuitui.compose.util.toVerticalAlignment

/**
 * A view displaying text in the display style, with configurable size, weight and decoration.
 *
 * @property textSize The display text size. Defaults to [SumUpTextSize.Display.M].
 * @property textWeight The display text weight. Defaults to [SumUpTextWeight.Display.Bold].
 * @property textDecoration The text decoration, can be [SumUpTextDecoration.None],
 * [SumUpTextDecoration.Italic], or [SumUpTextDecoration.StrikeThrough].
 */
class SumUpDisplayText @JvmOverloads constructor(
    context: Context,
    attributes: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : SumUpBaseText(context, attributes, defStyleAttr) {

    /**
     * These are backed by Compose state, so setting them after construction lets Content pick up
     * the new value when it recomposes.
     */
    var textSize: SumUpTextSize.Display by mutableStateOf(SumUpTextSize.Display.M)
    var textWeight: SumUpTextWeight.Display by mutableStateOf(SumUpTextWeight.Display.Bold)
    var textDecoration: SumUpTextDecoration by mutableStateOf(SumUpTextDecoration.None)

    init {
        // Values resolve from the XML attributes first, then from the theme style named by
        // defStyleAttr; no default style resource is given (0).
        val ta = context.theme.obtainStyledAttributes(
            attributes,
            R.styleable.SumUpDisplayText,
            defStyleAttr,
            0,
        )
        text = ta.getText(R.styleable.SumUpDisplayText_android_text)

        // An absent attribute yields -1, which hits the else branch of the mapper, so the size
        // stays M.
        textSize = mapTextSizeAttribute(
            ta.getInt(
                R.styleable.SumUpDisplayText_displayTextSize,
                -1,
            ),
        )

        textWeight = mapTextWeightAttribute(
            ta.getInt(
                R.styleable.SumUpDisplayText_displayTextWeight,
                -1,
            ),
        )

        textDecoration = mapTextDecorationAttribute(
            ta.getInt(
                R.styleable.SumUpDisplayText_textDecoration,
                -1,
            ),
        )

        setTextColor(ta.getColorStateList(R.styleable.SumUpDisplayText_android_textColor))

        // singleLine wins over any minLines or maxLines attributes and forces both to 1.
        if (ta.getBoolean(R.styleable.SumUpDisplayText_android_singleLine, false)) {
            minLines = 1
            maxLines = 1
        } else {
            // The current property value is the fallback, so the base-class defaults survive when
            // the attribute is absent.
            minLines = ta.getInt(
                R.styleable.SumUpDisplayText_android_minLines,
                minLines,
            )
            maxLines = ta.getInt(
                R.styleable.SumUpDisplayText_android_maxLines,
                maxLines,
            )
        }

        // The same fallback rule applies here: gravity keeps its existing value unless the
        // attribute is set.
        gravity = ta.getInt(R.styleable.SumUpDisplayText_android_gravity, gravity)
        allCaps = ta.getBoolean(R.styleable.SumUpDisplayText_android_textAllCaps, false)

        // This is a boolean attribute rather than the platform's truncation enum; Content maps
        // true to Ellipsis and false to Clip.
        ellipsize = ta.getBoolean(R.styleable.SumUpDisplayText_ellipsize, false)
        scrollHorizontally =
            ta.getBoolean(R.styleable.SumUpDisplayText_android_scrollHorizontally, false)
        // This may be null; Content ignores a null or empty tag.
        testTag = ta.getString(R.styleable.SumUpDisplayText_testTag)

        // The attribute array must not be read after recycling, so this has to stay the last step.
        ta.recycle()
    }

    /**
     * Ordinals must follow the declared order of the attribute's enum values, for example 2 gives
     * L, and -1 or any unknown value gives M.
     */
    @Suppress("MagicNumber")
    private fun mapTextSizeAttribute(ordinal: Int): SumUpTextSize.Display {
        return when (ordinal) {
            0 -> SumUpTextSize.Display.S
            1 -> SumUpTextSize.Display.M
            2 -> SumUpTextSize.Display.L
            else -> SumUpTextSize.Display.M
        }
    }

    /**
     * For example, 0 gives Regular; absent or unknown values give Bold, matching the property's
     * default.
     */
    @Suppress("MagicNumber")
    private fun mapTextWeightAttribute(ordinal: Int): SumUpTextWeight.Display {
        return when (ordinal) {
            0 -> SumUpTextWeight.Display.Regular
            1 -> SumUpTextWeight.Display.Semibold
            2 -> SumUpTextWeight.Display.Bold
            else -> SumUpTextWeight.Display.Bold
        }
    }

    /**
     * Absent or unknown values give None, matching the property's default.
     */
    @Suppress("MagicNumber")
    private fun mapTextDecorationAttribute(ordinal: Int): SumUpTextDecoration {
        return when (ordinal) {
            0 -> SumUpTextDecoration.None
            1 -> SumUpTextDecoration.Italic
            2 -> SumUpTextDecoration.StrikeThrough
            else -> SumUpTextDecoration.None
        }
    }

    @Composable
    override fun Content() {
        OneDesignLanguageTheme {
            // The initial value is computed during the first composition so the first frame
            // already shows formatted text; the effect below refreshes it when text or allCaps
            // differ.
            val formattedText = remember {
                mutableStateOf(format(text = text, allCaps = allCaps))
            }
            LaunchedEffect(text, allCaps) {
                formattedText.value = format(text = text, allCaps = allCaps)
            }

            // Both alignments are derived from the Android gravity flags: the horizontal part sets
            // text alignment and the vertical part positions the text in its height.
            val textAlignment = remember { mutableStateOf(gravity.toTextAlignment()) }
            val verticalAlign = remember { mutableStateOf(gravity.toVerticalAlignment()) }
            LaunchedEffect(gravity) {
                textAlignment.value = gravity.toTextAlignment()
                verticalAlign.value = gravity.toVerticalAlignment()
            }

            // Scrolling is added only when scrollHorizontally is true; otherwise an empty Modifier
            // leaves the chain unchanged.
            val scrollModifier =
                if (scrollHorizontally) Modifier.horizontalScroll(rememberScrollState())
                else Modifier
            // An empty string is treated like a missing tag, so no testTag modifier is added.
            val testTagModifier =
                testTag?.takeIf { it.isNotEmpty() }?.let { Modifier.testTag(it) } ?: Modifier

            // wrapContentHeight comes first so gravity's vertical part places the text inside any
            // extra height before scrolling and tagging apply.
            val composeModifier = Modifier
                .wrapContentHeight(verticalAlign.value)
                .then(scrollModifier)
                .then(testTagModifier)

            // An annotated result passes its inner styled value; any other result is passed as its
            // toString().
            when (val value = formattedText.value) {
                is SumUpAnnotatedString -> {
                    // textColor is converted from its Int form; null becomes Unspecified so the
                    // composable's own default color applies. softWrap is always true.
                    SumUpDisplayText(
                        text = value.value,
                        modifier = composeModifier,
                        color = textColor?.let { Color(it) } ?: Color.Unspecified,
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

                else -> {
                    // The arguments mirror the annotated branch except for the text, so a change
                    // to one branch must be made in both.
                    SumUpDisplayText(
                        text = formattedText.value.toString(),
                        modifier = composeModifier,
                        color = textColor?.let { Color(it) } ?: Color.Unspecified,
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
    }
}
