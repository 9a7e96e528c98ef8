package com.fenvevo.designlib.circuitui.components.text

import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import com.fenvevo.designlib.circuitui.R
import com.fenvevo.designlib.circuitui.components.text.compose.SumUpDisplayText
import com.fenvevo.designlib.circuitui.components.text.compose.SumUpNumeralText
import com.fenvevo.designlib.circuitui.compose.theme.OneDesignLanguageTheme
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextSize
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextWeight
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The design library in an activity: text views made from XML attributes next to text composables
 * in the theme, each printed as Compose lays it out.
 */
@RunWith(RobolectricTestRunner::class)
class DesignLibraryExample {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(SumUpHeadlineText(activity, attrs("headline view", android.R.attr.text to "Today's sales",
                R.attr.headlineTextSize to "l", android.R.attr.gravity to "center", android.R.attr.textColor to "#FF3063E9")))
            addView(SumUpBodyText(activity, attrs("body view", android.R.attr.text to "12 payments", R.attr.bodyTextSize to "s",
                R.attr.bodyTextWeight to "bold", android.R.attr.textAllCaps to "true")))
            addView(ComposeView(activity).apply {
                setContent {
                    OneDesignLanguageTheme {
                        Column {
                            SumUpDisplayText("Total", Modifier.testTag("display composable"), weight = SumUpTextWeight.Display.Semibold)
                            SumUpNumeralText("EUR 245.10", Modifier.testTag("numeral composable"), size = SumUpTextSize.Numeral.L)
                        }
                    }
                }
            })
        })
        listOf("headline view", "body view", "display composable", "numeral composable").forEach { tag ->
            val input = rule.onNodeWithTag(tag).layout().layoutInput
            val style = input.style
            println("$tag: \"${input.text}\" ${style.fontSize} (line ${style.lineHeight}) weight ${style.fontWeight?.weight}" +
                " align ${style.textAlign} colour #%08X".format(style.color.toArgb()))
        }
    }
}
