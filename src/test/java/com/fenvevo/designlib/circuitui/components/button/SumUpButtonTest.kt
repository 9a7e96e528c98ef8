/*
 * Checks that the button view carries XML attributes into its properties and into the composed UI
 * it shows. Size, prominence, icon, destructive flag and enabled state are read from an attribute
 * set, then text, enabled and loading changes made through setters are checked on the composed
 * node, and a click on that node must reach the listener. The last part confirms that size and
 * type values matching no enum entry yield the defaults.
 */
package com.fenvevo.designlib.circuitui.components.button

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenvevo.designlib.circuitui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AndroidJUnit4::class)
class SumUpButtonTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Builds the view from an attribute set as a layout would hand it, so the constructor's
     * attribute parsing is what gets exercised.
     */
    private fun inflate(vararg attrs: Pair<Int, String>) = SumUpButton(
        rule.activity,
        Robolectric.buildAttributeSet().apply { attrs.forEach { addAttribute(it.first, it.second) } }.build(),
    )

    @Test
    fun xmlAttributesSettersLoadingAndClicksReachTheComposedButton() {
        val button = inflate(
            android.R.attr.text to "Pay",
            android.R.attr.enabled to "false",
            R.attr.sumupButtonIsDestructive to "true",
            R.attr.sumupButtonIcon to "@drawable/sumup_ic_sumup_card_24",
            R.attr.sumupButtonSize to "large",
            R.attr.sumupButtonType to "secondary",
        )
        assertEquals(SumUpButtonSize.Large, button.size)
        assertEquals(SumUpButtonProminence.Secondary, button.prominence)
        assertEquals(R.drawable.sumup_ic_sumup_card_24, button.iconResId)
        assertTrue(button.isDestructed)
        assertFalse(button.isEnabled)
        var clicks = 0
        // Attaching the view and setting the listener run on the UI thread because view changes
        // must not come from the test thread.
        rule.runOnUiThread {
            rule.activity.setContentView(button)
            button.setOnClickListener { clicks++ }
        }
        // Finding the composed node by its text proves the XML text and the disabled state both
        // reached the composable.
        rule.onNodeWithText("Pay").assertIsNotEnabled()

        button.isEnabled = true
        button.setText("Charge")
        rule.onNodeWithText("Charge").assertIsEnabled().performClick()
        assertEquals(1, clicks)
        button.setText(R.string.circuit_navigationHeader_saveButton_title)
        rule.onNodeWithText("Save").assertExists()
        // While loading, the label is replaced by an indeterminate progress indicator, so the text
        // node disappears.
        button.isLoading = true
        rule.onNodeWithText("Save").assertDoesNotExist()
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertExists()

        // Values outside the enums (here integer resources of 500 and 400) fall back to the defaults.
        val fallback = inflate(
            R.attr.sumupButtonSize to "@android:integer/config_longAnimTime",
            R.attr.sumupButtonType to "@android:integer/config_mediumAnimTime",
        )
        assertEquals(SumUpButtonSize.Medium, fallback.size)
        assertEquals(SumUpButtonProminence.Primary, fallback.prominence)
    }
}
