/*
 * A view that reads its XML attributes into fields and Compose state, then draws them through the
 * composable SumUpCompactText. The constructor fills text, the compact size, weight and
 * decoration, color, line limits, gravity, caps, ellipsis, scrolling and test tag. Content() reads
 * those values inside OneDesignLanguageTheme. It formats the text, derives horizontal and vertical
 * alignment from gravity, builds one modifier chain, and picks the annotated or the plain-string
 * call depending on what format returned.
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
import com.fenvevo.designlib.circuitui.components.text.compose.SumUpCompactText
import com.fenvevo.designlib.circuitui.components.text.model.SumUpAnnotatedString
import com.fenvevo.designlib.circuitui.compose.theme.OneDesignLanguageTheme
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextDecoration
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextSize
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextWeight
import com.fenvevo.designlib.circuitui.compose.util.toVerticalAlignment

class SumUpCompactText : SumUpBaseText {

    /**
     * Chains to the three-argument constructor with no attributes and a defStyleAttr of 0.
     */
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attributes: AttributeSet?) : this(context, attributes, 0)

    /**
     * The styled attributes are read with a defStyleRes of 0 and must be recycled once every value
     * has been read.
     */
    constructor(context: Context, attributes: AttributeSet?, defStyleAttr: Int) : super(context, attributes, defStyleAttr) {
        val styledAttributes = context.theme.obtainStyledAttributes(
            attributes,
            R.styleable.SumUpCompactText,
            defStyleAttr,
            0
        )

        text = styledAttributes.getText(R.styleable.SumUpCompactText_android_text)

        // An unset enum attribute yields -1 and falls to the mapper's else branch, so a missing
        // compactTextSize gives Compact.M.
        textSize = mapTextSizeAttribute(
            styledAttributes.getInt(
                R.styleable.SumUpCompactText_compactTextSize,
                -1
            )
        )
        textWeight = mapTextWeightAttribute(
            styledAttributes.getInt(
                R.styleable.SumUpCompactText_compactTextWeight,
                -1
            )
        )
        textDecoration = mapTextDecorationAttribute(
            styledAttributes.getInt(
                R.styleable.SumUpCompactText_textDecoration,
                -1
            )
        )

        //  Simple XML properties

        setTextColor(styledAttributes.getColorStateList(R.styleable.SumUpCompactText_android_textColor))

        // singleLine wins over minLines and maxLines: when it is true, both are forced to 1 and
        // those attributes are never read.
        val singleLine = styledAttributes.getBoolean(R.styleable.SumUpCompactText_android_singleLine, false)
        if (singleLine) {
            minLines = 1
            maxLines = 1
        } else {
            // When an attribute is missing, the value already on the base view is kept.
            minLines = styledAttributes.getInt(R.styleable.SumUpCompactText_android_minLines, minLines)
            maxLines = styledAttributes.getInt(R.styleable.SumUpCompactText_android_maxLines, maxLines)
        }

        gravity = styledAttributes.getInt(R.styleable.SumUpCompactText_android_gravity, gravity)

        allCaps = styledAttributes.getBoolean(R.styleable.SumUpCompactText_android_textAllCaps, false)

        ellipsize = styledAttributes.getBoolean(R.styleable.SumUpCompactText_ellipsize, false)

        scrollHorizontally = styledAttributes.getBoolean(R.styleable.SumUpCompactText_android_scrollHorizontally, false)

        // This may be null or empty; Content() treats both as having no tag.
        testTag = styledAttributes.getString(R.styleable.SumUpCompactText_testTag)

        styledAttributes.recycle()
    }

    /**
     * The class has no primary constructor, so these initializers run before the secondary
     * constructor body, and the XML values assigned there are not overwritten. Because they are
     * mutableStateOf delegates, changing them later recomposes Content().
     */
    var textSize by mutableStateOf<SumUpTextSize.Compact>(SumUpTextSize.Compact.M)
    var textWeight by mutableStateOf<SumUpTextWeight.Compact>(SumUpTextWeight.Compact.Regular)
    var textDecoration by mutableStateOf<SumUpTextDecoration>(SumUpTextDecoration.None)

    @Composable
    override fun Content() {
        OneDesignLanguageTheme {
            // The initial formatted value is remembered once; the effect below keeps it current.
            val state = remember {
                mutableStateOf(format(text, allCaps))
            }
            // Re-runs format whenever text or allCaps changes, so a change to either updates the
            // rendered text.
            LaunchedEffect(key1 = text, key2 = allCaps) {
                state.value = format(text, allCaps)
            }

            // Both alignments come from the same gravity int and are refreshed together when
            // gravity changes.
            val hostTextAlignment = remember { mutableStateOf(gravity.toTextAlignment()) }
            val hostVerticalAlignment = remember { mutableStateOf(gravity.toVerticalAlignment()) }
            LaunchedEffect(gravity) {
                hostTextAlignment.value = gravity.toTextAlignment()
                hostVerticalAlignment.value = gravity.toVerticalAlignment()
            }

            val scrollHorizontallyModifier =
                if (scrollHorizontally) Modifier.horizontalScroll(rememberScrollState()) else Modifier
            // Null and empty tags both produce a bare Modifier; for example, "" becomes null
            // through ifEmpty and adds no testTag.
            val testTagModifier = testTag?.let {
                val finalTag = it.ifEmpty { null }
                finalTag?.let { notNullTag -> Modifier.testTag(notNullTag) } ?: Modifier
            } ?: Modifier
            // Vertical placement from gravity is applied first, then optional horizontal
            // scrolling, then the tag.
            val finalModifier =
                Modifier.wrapContentHeight(hostVerticalAlignment.value)
                    .then(scrollHorizontallyModifier)
                    .then(testTagModifier)

            // If format produced a SumUpAnnotatedString, its wrapped value is passed on; any other
            // result is passed as its toString().
            when (val textState = state.value) {
                is SumUpAnnotatedString -> {
                    // A null textColor becomes Color.Unspecified. Overflow is Ellipsis only when
                    // the ellipsize attribute was true, and Clip otherwise.
                    SumUpCompactText(
                        text = textState.value,
                        modifier = finalModifier,
                        color = textColor?.let { Color(it) } ?: Color.Unspecified,
                        size = textSize,
                        weight = textWeight,
                        decoration = textDecoration,
                        textAlign = hostTextAlignment.value,
                        overflow = if (ellipsize) TextOverflow.Ellipsis else TextOverflow.Clip,
                        softWrap = true,
                        maxLines = maxLines,
                        minLines = minLines
                    )
                }
                else -> {
                    SumUpCompactText(
                        text = textState.toString(),
                        modifier = finalModifier,
                        color = textColor?.let { Color(it) } ?: Color.Unspecified,
                        size = textSize,
                        weight = textWeight,
                        decoration = textDecoration,
                        textAlign = hostTextAlignment.value,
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
     * Maps the attribute ints 0, 1 and 2 to S, M and L; any other value, including -1 for unset,
     * gives M.
     */
    private fun mapTextSizeAttribute(value: Int): SumUpTextSize.Compact = when (value) {
        0 -> SumUpTextSize.Compact.S
        1 -> SumUpTextSize.Compact.M
        2 -> SumUpTextSize.Compact.L
        else -> SumUpTextSize.Compact.M
    }

    /**
     * Maps 0, 1 and 2 to Regular, Semibold and Bold; anything else gives Regular.
     */
    private fun mapTextWeightAttribute(value: Int): SumUpTextWeight.Compact = when (value) {
        0 -> SumUpTextWeight.Compact.Regular
        1 -> SumUpTextWeight.Compact.Semibold
        2 -> SumUpTextWeight.Compact.Bold
        else -> SumUpTextWeight.Compact.Regular
    }

    /**
     * Maps 0, 1 and 2 to None, Italic and StrikeThrough; anything else gives None.
     */
    private fun mapTextDecorationAttribute(value: Int): SumUpTextDecoration = when (value) {
        0 -> SumUpTextDecoration.None
        1 -> SumUpTextDecoration.Italic
        2 -> SumUpTextDecoration.StrikeThrough
        else -> SumUpTextDecoration.None
    }
}
