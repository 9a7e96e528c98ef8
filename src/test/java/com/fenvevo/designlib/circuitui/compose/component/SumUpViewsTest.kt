package com.fenvevo.designlib.circuitui.compose.component

import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.view.children
import com.fenvevo.designlib.circuitui.models.SumUpRadioItem
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SumUpViewsTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private fun <T : View> find(type: Class<T>, root: View = rule.activity.window.decorView): List<T> =
        listOfNotNull(type.takeIf { it.isInstance(root) }?.cast(root)) +
            ((root as? ViewGroup)?.children?.flatMap { find(type, it) }?.toList() ?: emptyList())

    private fun click(view: View) {
        rule.runOnUiThread { view.performClick() }
        rule.waitForIdle()
    }

    @Test
    fun radioGroupChecksTheTappedRowAloneAndReportsIt() {
        var items by mutableStateOf((1..3).map { SumUpRadioItem("Title $it", "Description $it", "Row $it", false) })
        val clicked = mutableListOf<String>()
        val changed = mutableListOf<String>()
        rule.setContent {
            SumUpRadioGroup(list = items, hideLastDivider = true, onRadioButtonClicked = { clicked += it.title }) {
                changed += it.title
                items = items.map { item -> item.copy(checked = item.title == it.title) }
            }
        }
        rule.waitForIdle()
        click(find(RadioButton::class.java)[1].parent as View)
        assertEquals(listOf(false, true, false), find(RadioButton::class.java).map { it.isChecked })
        assertEquals(listOf("Title 2"), clicked)
        assertEquals(listOf("Title 2"), changed)
    }
}
