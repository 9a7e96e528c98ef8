/*
 * Renders three Compose button wrappers in one column and checks that each one creates exactly one
 * classic Android button view carrying the arguments it was given. The find helper walks the
 * activity's view tree to locate each view by type. A state change made after the first
 * composition is checked on the same view instance. Clicks performed on the views must reach the
 * Compose onClick lambdas in the order they were made.
 */
package com.fenvevo.designlib.circuitui.compose.component

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.view.children
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenvevo.designlib.circuitui.R
import com.fenvevo.designlib.circuitui.components.SumUpButtonBase.ButtonSize
import com.fenvevo.designlib.circuitui.components.SumUpImageButton
import com.fenvevo.designlib.circuitui.models.SumUpButtonType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import com.fenvevo.designlib.circuitui.components.SumUpButton as ButtonView
import com.fenvevo.designlib.circuitui.components.SumUpMultiInfoButton as MultiInfoView

@RunWith(AndroidJUnit4::class)
class SumUpButtonViewsTest {
    /**
     * Launches a ComponentActivity whose window the find helper searches; setContent on this rule
     * composes into that activity.
     */
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Walks the tree breadth-first, one level per sequence element. Each level is built from the
     * children of the previous level's ViewGroups, and ifEmpty turns an empty level into null to
     * end the sequence. single() throws unless exactly one view of type T exists, so each wrapper
     * below must appear only once.
     */
    private inline fun <reified T : View> find(): T =
        generateSequence(listOf<View>(rule.activity.window.decorView)) { level ->
            level.flatMap { (it as? ViewGroup)?.children.orEmpty() }.ifEmpty { null }
        }.flatten().filterIsInstance<T>().single()

    @Test
    fun wrappersPushTheirArgumentsToTheViews() {
        val clicks = mutableListOf<String>()
        // Read during composition, so assigning it later recomposes the icon-only button with the
        // new size.
        var iconSize by mutableStateOf(ButtonSize.KILO)
        rule.setContent {
            Column {
                @Suppress("DEPRECATION")
                SumUpButton(
                    text = "Pay",
                    icon = R.drawable.sumup_ic_sumup_card_24,
                    type = SumUpButtonType.SECONDARY,
                    size = ButtonSize.TERA,
                    isEnabled = false,
                    isDestructive = true,
                    onClick = { clicks += "text" },
                )
                // Without text this wrapper yields the image button view, and the semantics
                // content description is expected on that view's contentDescription.
                @Suppress("DEPRECATION")
                SumUpButton(
                    modifier = Modifier.semantics { contentDescription = "Card" },
                    icon = R.drawable.sumup_ic_sumup_card_24,
                    type = SumUpButtonType.TERTIARY,
                    size = iconSize,
                    onClick = { clicks += "icon" },
                )
                // No size is passed, yet the assertion below expects TERA, so TERA is this
                // wrapper's default. The test tag is expected to surface as the view's
                // contentDescription.
                SumUpMultiInfoButton(
                    modifier = Modifier.semantics { testTag = "charge" },
                    icon = R.drawable.sumup_ic_sumup_card_24,
                    startText = "Charge",
                    endText = "0.00 $",
                    onClick = { clicks += "multi" },
                )
            }
        }
        val button = find<ButtonView>()
        assertEquals("Pay", button.text.toString())
        assertNotNull(button.icon)
        assertEquals(SumUpButtonType.SECONDARY, button.type)
        assertEquals(ButtonSize.TERA, button.size)
        assertFalse(button.isEnabled)
        assertEquals(true, button.isDestructive)

        val image = find<SumUpImageButton>()
        assertEquals("Card", image.contentDescription)
        assertEquals(SumUpButtonType.TERTIARY, image.type)
        assertEquals(ButtonSize.KILO, image.size)
        // The view found before the change is checked again after waitForIdle, so the wrapper must
        // update the existing view rather than build a new one.
        iconSize = ButtonSize.GIGA
        rule.waitForIdle()
        assertEquals(ButtonSize.GIGA, image.size)

        val multi = find<MultiInfoView>()
        // Text children are read in layout order: start text first, then end text.
        assertEquals(listOf("Charge", "0.00 $"), multi.children.filterIsInstance<TextView>().map { it.text.toString() }.toList())
        assertNotNull(multi.children.filterIsInstance<ImageView>().single().drawable)
        assertEquals("charge", multi.contentDescription)
        assertEquals(ButtonSize.TERA, multi.size)

        // performClick calls the view's click listener directly, so the disabled text button still
        // records its click. The resulting list order shows that each view kept its own lambda.
        listOf<View>(button, image, multi).forEach { it.performClick() }
        assertEquals(listOf("text", "icon", "multi"), clicks)
    }
}
