/*
 * Tests the five text views and composables of the design library. XML attributes on each view
 * must reach the text layout Compose produces, composables must apply their size and weight, and
 * views built without attributes must fall back to defaults. layout() pulls a node's
 * TextLayoutResult through the GetTextLayoutResult semantics action, and attrs builds an attribute
 * set with a test tag so views can be found like composables. Assertions read layout input, style
 * and line counts, never pixels.
 */
package com.fenvevo.designlib.circuitui.components.text

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import com.fenvevo.designlib.circuitui.R
import com.fenvevo.designlib.circuitui.components.text.model.SumUpAnnotatedString
import com.fenvevo.designlib.circuitui.compose.theme.OneDesignLanguageTheme
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextSize
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextWeight
import com.fenvevo.designlib.circuitui.compose.util.toVerticalAlignment
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import com.fenvevo.designlib.circuitui.components.text.compose.SumUpBodyText as BodyText
import com.fenvevo.designlib.circuitui.components.text.compose.SumUpCompactText as CompactText
import com.fenvevo.designlib.circuitui.components.text.compose.SumUpDisplayText as DisplayText
import com.fenvevo.designlib.circuitui.components.text.compose.SumUpHeadlineText as HeadlineText
import com.fenvevo.designlib.circuitui.components.text.compose.SumUpNumeralText as NumeralText

/** The layout of the text a node shows, from its semantics. */
fun SemanticsNodeInteraction.layout(): TextLayoutResult {
    // The semantics action fills this list, and single() throws unless exactly one result was
    // added.
    val results = mutableListOf<TextLayoutResult>()
    fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(results)
    return results.single()
}

/** Attributes as an XML layout gives them, for a view built in code. */
fun attrs(tag: String, vararg pairs: Pair<Int, String>) = Robolectric.buildAttributeSet()
    .addAttribute(R.attr.testTag, tag).apply { pairs.forEach { addAttribute(it.first, it.second) } }.build()

@RunWith(RobolectricTestRunner::class)
class SumUpTextTest {
    @get:Rule val rule = createEmptyComposeRule()
    // JUnit makes a new instance per test, so each test gets its own activity and replaces its
    // content view.
    private val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    private fun show(vararg views: View) {
        a.setContentView(LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            // Full width gives every view the same room, so alignment and line breaking are
            // comparable.
            views.forEach { addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)) }
        })
        // Waiting for idle lets the composed text inside each view lay out before its semantics
        // are read.
        rule.waitForIdle()
    }

    @Test
    fun xmlAttributesReachTheRenderedTextOfEachView() {
        // Three lines of text, so singleLine can be seen collapsing it to one line and maxLines 2
        // cutting it to two.
        val long = "one\ntwo\nthree"
        show(
            SumUpHeadlineText(a, attrs("headline", android.R.attr.text to "Title", R.attr.headlineTextSize to "l", R.attr.textDecoration to "italic")),
            SumUpDisplayText(a, attrs("display", android.R.attr.text to "big", android.R.attr.textAllCaps to "true", R.attr.displayTextSize to "s", R.attr.displayTextWeight to "regular")),
            SumUpNumeralText(a, attrs("numeral", android.R.attr.text to "12.50", R.attr.numeralTextSize to "s", R.attr.textDecoration to "strikeThrough", android.R.attr.textColor to "#FFFF0000")),
            SumUpBodyText(a, attrs("body", android.R.attr.text to long, android.R.attr.singleLine to "true", android.R.attr.gravity to "center", R.attr.bodyTextSize to "l", R.attr.bodyTextWeight to "semibold")),
            SumUpCompactText(a, attrs("compact", android.R.attr.text to long, android.R.attr.maxLines to "2", R.attr.ellipsize to "true", android.R.attr.gravity to "end", R.attr.compactTextSize to "s", R.attr.compactTextWeight to "bold")),
            SumUpCompactText(a, attrs("no text")),
        )
        val headline = rule.onNodeWithTag("headline").layout()
        assertEquals("Title", headline.layoutInput.text.text)
        assertEquals(SumUpTextSize.Headline.L.fontSize, headline.layoutInput.style.fontSize)
        // The textDecoration value italic becomes a font style, not a text decoration.
        assertEquals(FontStyle.Italic, headline.layoutInput.style.fontStyle)
        val display = rule.onNodeWithTag("display").layout().layoutInput
        // textAllCaps upper-cases the laid-out text, so big becomes BIG.
        assertEquals("BIG", display.text.text)
        assertEquals(SumUpTextSize.Display.S.lineHeight, display.style.lineHeight)
        // Weight regular maps to FontWeight.Normal.
        assertEquals(FontWeight.Normal, display.style.fontWeight)
        val numeral = rule.onNodeWithTag("numeral").layout().layoutInput.style
        assertEquals(TextDecoration.LineThrough, numeral.textDecoration)
        // The #FFFF0000 colour attribute reaches the style as Color.Red.
        assertEquals(Color.Red, numeral.color)
        assertEquals(SumUpTextSize.Numeral.S.fontSize, numeral.fontSize)
        val body = rule.onNodeWithTag("body").layout()
        // singleLine yields both a maxLines of 1 and one rendered line, although the text holds
        // two line breaks.
        assertEquals(listOf(1, 1), listOf(body.lineCount, body.layoutInput.maxLines))
        assertEquals(TextAlign.Center, body.layoutInput.style.textAlign)
        assertEquals(FontWeight.SemiBold, body.layoutInput.style.fontWeight)
        val compact = rule.onNodeWithTag("compact").layout()
        // maxLines 2 with ellipsize cuts the three lines to two and marks the overflow as an
        // ellipsis.
        assertEquals(listOf(2, 2, TextOverflow.Ellipsis), listOf(compact.lineCount, compact.layoutInput.maxLines, compact.layoutInput.overflow))
        assertEquals(TextAlign.End, compact.layoutInput.style.textAlign)
        assertEquals(SumUpTextSize.Compact.S.fontSize, compact.layoutInput.style.fontSize)
        assertEquals(FontWeight.Bold, compact.layoutInput.style.fontWeight)
        // A view with no text attribute lays out an empty string rather than having no text node.
        assertEquals("", rule.onNodeWithTag("no text").layout().layoutInput.text.text)
    }

    @Test
    fun composablesRenderTheirSizeAndWeight() {
        // Composables are set directly on the activity here; the empty rule still finds them
        // through their tags.
        a.setContent {
            OneDesignLanguageTheme {
                Column {
                    DisplayText("d", Modifier.testTag("d"), size = SumUpTextSize.Display.L, weight = SumUpTextWeight.Display.Semibold)
                    BodyText("b", Modifier.testTag("b"), size = SumUpTextSize.Body.S, weight = SumUpTextWeight.Body.Bold)
                    CompactText("c", Modifier.testTag("c"), size = SumUpTextSize.Compact.L, weight = SumUpTextWeight.Compact.Regular)
                    // No weight is given to the headline or numeral, so their expected weights
                    // below are the defaults.
                    HeadlineText("h", Modifier.testTag("h"), size = SumUpTextSize.Headline.S)
                    NumeralText("n", Modifier.testTag("n"), size = SumUpTextSize.Numeral.L)
                }
            }
        }
        // Each entry holds the tag, the size whose font size and line height must match, and the
        // expected weight.
        listOf(
            Triple("d", SumUpTextSize.Display.L, FontWeight.SemiBold),
            Triple("b", SumUpTextSize.Body.S, FontWeight.Bold),
            Triple("c", SumUpTextSize.Compact.L, FontWeight.Normal),
            Triple("h", SumUpTextSize.Headline.S, FontWeight.SemiBold),
            Triple("n", SumUpTextSize.Numeral.L, FontWeight.Bold),
        ).forEach { (tag, size, weight) ->
            val input = rule.onNodeWithTag(tag).layout().layoutInput
            assertEquals(tag, input.text.text)
            assertEquals(size.fontSize, input.style.fontSize)
            assertEquals(size.lineHeight, input.style.lineHeight)
            assertEquals(weight, input.style.fontWeight)
        }
    }

    @Test
    fun absentAttributesAndUnknownGravityFallBackToTheDefaults() {
        // Views built with only a context, so every attribute takes its default.
        val body = SumUpBodyText(a)
        val display = SumUpDisplayText(a)
        val compact = SumUpCompactText(a)
        assertEquals(listOf(SumUpTextSize.Body.M, SumUpTextWeight.Body.Regular), listOf(body.textSize, body.textWeight))
        assertEquals(listOf(SumUpTextSize.Display.M, SumUpTextWeight.Display.Bold), listOf(display.textSize, display.textWeight))
        assertEquals(listOf(SumUpTextSize.Compact.M, SumUpTextWeight.Compact.Regular), listOf(compact.textSize, compact.textWeight))
        assertEquals(SumUpTextSize.Headline.M, SumUpHeadlineText(a).textSize)
        assertEquals(SumUpTextSize.Numeral.M, SumUpNumeralText(a).textSize)
        // minLines 1 and maxLines Int.MAX_VALUE put no limit on lines, and a null textColor means
        // no colour was set.
        assertEquals(listOf(1, Int.MAX_VALUE, null), listOf(body.minLines, body.maxLines, body.textColor))
        // Both fields of the decoration holder are checked, so neither a font style nor a
        // decoration may be set by default.
        listOf(display.textDecoration, compact.textDecoration).forEach { assertEquals(null, it.fontStyle ?: it.textDecoration) }
        // The body's default gravity and 0 both map to Start; END combined with BOTTOM still
        // yields End, and RIGHT stays Right rather than becoming End.
        assertEquals(listOf(TextAlign.Start, TextAlign.Start, TextAlign.Center, TextAlign.End, TextAlign.Right),
            listOf(body.gravity, 0, Gravity.CENTER, Gravity.END or Gravity.BOTTOM, Gravity.RIGHT).map { it.toTextAlignment() })
        // Vertical alignment reads only the vertical part: 0 gives Top, CENTER gives
        // CenterVertically, and END or BOTTOM gives Bottom.
        assertEquals(listOf(Alignment.Top, Alignment.Top, Alignment.CenterVertically, Alignment.Bottom),
            listOf(body.gravity, 0, Gravity.CENTER, Gravity.END or Gravity.BOTTOM).map { it.toVerticalAlignment() })
        // allCaps keeps an annotated text's spans; plain text is upper-cased; without allCaps nothing changes
        val bold = SpanStyle(fontWeight = FontWeight.Bold)
        // format returns the annotated type again, so its single span can be inspected after
        // upper-casing.
        val styled = body.format(SumUpAnnotatedString(buildAnnotatedString { withStyle(bold) { append("ab") } }), allCaps = true)
        assertEquals(listOf("AB", bold), listOf(styled.toString(), (styled as SumUpAnnotatedString).value.spanStyles.single().item))
        assertEquals(listOf("AB", "ab"), listOf(body.format("ab", true), body.format("ab", false)))
    }
}
