/*
 * Composes the design-library wrappers in a Robolectric ComponentActivity and drives the classic
 * views they host: it clicks rows, dots, headers and buttons, types into the phone field and
 * changes Compose state afterwards. show must run first in each test, because it sets the root
 * that find searches by default. Each click and state change is followed by waitForIdle, so
 * recomposition has pushed the new values into the views before the asserts. Most tests keep views
 * found before a change and assert on them afterwards, which also checks that the wrappers update
 * their views in place.
 */
package com.fenvevo.designlib.circuitui.compose.component

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.text.input.TextFieldValue
import androidx.core.content.ContextCompat
import androidx.core.view.children
import com.fenvevo.designlib.circuitui.components.SumUpAccordion
import com.fenvevo.designlib.circuitui.components.SumUpBadge
import com.fenvevo.designlib.circuitui.components.SumUpCarouselPagination
import com.fenvevo.designlib.circuitui.components.SumUpButtonBase.ButtonSize
import com.fenvevo.designlib.circuitui.components.SumUpIndeterminate
import com.fenvevo.designlib.circuitui.components.SumUpMultiInfoButton
import com.fenvevo.designlib.circuitui.components.SumUpNotificationBanner
import com.fenvevo.designlib.circuitui.components.sumupphoneinput.SumUpPhoneInput
import com.fenvevo.designlib.circuitui.models.SumUpBadgeStyle
import com.fenvevo.designlib.circuitui.models.SumUpButtonType
import com.fenvevo.designlib.circuitui.models.SumUpIndeterminateStyle
import com.fenvevo.designlib.circuitui.models.SumUpRadioItem
import com.fenvevo.designlib.circuitui.models.phoneinput.SumUpPhoneInputCountry
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Each classic View run from its Compose wrapper in a ComponentActivity. */
@RunWith(RobolectricTestRunner::class)
class SumUpViewsTest {
    /**
     * This empty rule launches no activity of its own; it serves only waitForIdle and
     * runOnUiThread, while show builds the activity.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private lateinit var root: View

    /**
     * setup() takes the activity through create, start and resume before the content is set. The
     * final wait lets the first composition finish, so the views exist before any find.
     */
    private fun show(content: @Composable () -> Unit) {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent(content = content)
        root = activity.window.decorView
        rule.waitForIdle()
    }

    /**
     * Searches depth-first, parent before children and children in index order, so list positions
     * follow layout order; the tests rely on this when they pick a view by index. The root itself
     * counts when it matches.
     */
    private fun <T : View> find(type: Class<T>, root: View = this.root): List<T> =
        listOfNotNull(type.takeIf { it.isInstance(root) }?.cast(root)) +
            ((root as? ViewGroup)?.children?.flatMap { find(type, it) }?.toList() ?: emptyList())

    /**
     * The click runs on the UI thread, and the wait lets any state change it caused recompose
     * before the caller asserts.
     */
    private fun click(view: View) {
        rule.runOnUiThread { view.performClick() }
        rule.waitForIdle()
    }

    /**
     * Throws if the background is not a GradientDrawable or has no colour list; the default colour
     * of that list is the value compared.
     */
    private fun color(view: View) = (view.background as GradientDrawable).color!!.defaultColor

    /**
     * Resolves a colour resource id against the activity's context, giving the same integer form
     * as the view colour helper.
     */
    private fun color(id: Int) = ContextCompat.getColor(root.context, id)

    /**
     * Covers deprecated wrapper calls in this test.
     */
    @Suppress("DEPRECATION")
    @Test
    fun badgeAndIndeterminateShowTheirStylesColours() {
        var style by mutableStateOf(SumUpIndeterminateStyle.Neutral)
        show {
            Column {
                SumUpBadge(text = "New")
                SumUpIndeterminate(style = style)
            }
        }
        val badge = find(SumUpBadge::class.java).single()
        val dot = find(SumUpIndeterminate::class.java).single()
        assertEquals("New", badge.text.toString())
        // No style argument is given to the badge, and its background is expected to match the
        // Neutral style's colour.
        assertEquals(color(SumUpBadgeStyle.Neutral.backgroundColor), color(badge))
        assertEquals(color(SumUpIndeterminateStyle.Neutral.color), color(dot))
        // Changing the state recolours the same indeterminate view found earlier.
        style = SumUpIndeterminateStyle.Success
        rule.waitForIdle()
        assertEquals(color(SumUpIndeterminateStyle.Success.color), color(dot))
    }

    @Test
    fun radioGroupChecksTheTappedRowAloneAndReportsIt() {
        // Creates three rows titled Title 1 to Title 3, none of them checked at the start.
        var items by mutableStateOf((1..3).map { SumUpRadioItem("Title $it", "Description $it", "Row $it", false) })
        val clicked = mutableListOf<String>()
        val changed = mutableListOf<String>()
        show {
            // The trailing lambda is the change callback. It rewrites the list so that only the
            // tapped title is checked, and the group redraws from that list.
            SumUpRadioGroup(list = items, hideLastDivider = true, onRadioButtonClicked = { clicked += it.title }) {
                changed += it.title
                items = items.map { item -> item.copy(checked = item.title == it.title) }
            }
        }
        // The tap goes to the second button's parent row rather than the RadioButton, so the row
        // is what must handle the click.
        click(find(RadioButton::class.java)[1].parent as View)
        // Only the middle row ends up checked, and each callback fires once with its title.
        assertEquals(listOf(false, true, false), find(RadioButton::class.java).map { it.isChecked })
        assertEquals(listOf("Title 2"), clicked)
        assertEquals(listOf("Title 2"), changed)
    }

    @Test
    fun carouselPaginationMarksTheCurrentPageAndReportsTappedDots() {
        var page by mutableStateOf(1)
        val tapped = mutableListOf<Int>()
        // The click callback both records the index and moves the current page, so the selection
        // follows the tap only through this state.
        show { SumUpCarouselPagination(pageCount = 4, currentPage = page, onPageClicked = { tapped += it; page = it }) }
        val dots = find(SumUpCarouselPagination::class.java).single().children.toList()
        // currentPage is a zero-based index, so page 1 selects the second of the four dots.
        assertEquals(listOf(false, true, false, false), dots.map { it.isSelected })
        click(dots[3])
        assertEquals(listOf(3), tapped)
        assertEquals(listOf(false, false, false, true), dots.map { it.isSelected })
        // dots[0] supplies the unselected colour, and only the newly selected fourth dot differs
        // from it. The list captured before the click still holds the live dots.
        assertEquals(listOf(false, false, false, true), dots.map { color(it) != color(dots[0]) })
    }

    @Test
    fun accordionHeaderTogglesTheContentPanel() {
        val states = mutableListOf<Boolean>()
        show {
            // expanded lives inside the composition, so onStateChange must write it back for the
            // header to toggle.
            var expanded by remember { mutableStateOf(false) }
            SumUpAccordion(
                title = "Fees",
                label = "New",
                leadingIcon = android.R.drawable.ic_menu_info_details,
                isExpanded = expanded,
                onStateChange = { expanded = it; states += it },
            ) { BasicText("Panel") }
        }
        val accordion = find(SumUpAccordion::class.java).single()
        // The content panel is the ComposeView nested in the accordion, which hosts the BasicText.
        val panel = find(ComposeView::class.java, accordion).single()
        assertEquals("Fees", accordion.header.title.text.toString())
        // Because a label and a leading icon are given, both are visible, while the panel stays
        // hidden until the accordion expands.
        assertEquals(listOf(true, true, false), listOf(accordion.header.label.isShown, accordion.header.icon.isShown, panel.isShown))
        click(accordion.header)
        click(accordion.header)
        click(accordion.header)
        // Each click reports the opposite of the current state, and that value is fed back. Three
        // clicks therefore give true, false, true and leave the panel open.
        assertEquals(listOf(true, false, true), states)
        assertEquals(true, panel.isShown)
    }

    @Test
    fun notificationBannerShowsItsPartsAndReplacesTheCustomView() {
        var title by mutableStateOf("Update ready")
        val events = mutableListOf<String>()
        show {
            SumUpNotificationBanner(
                title = title,
                buttonTitle = "Install",
                dismissible = true,
                onButtonClick = { events += "button" },
                onDismissClick = { events += "dismiss" },
                view = { BasicText("Custom") },
            )
        }
        val banner = find(SumUpNotificationBanner::class.java).single()
        // Counts only shown TextViews, in tree order, so any part the banner hides stays out of
        // the list.
        fun shownTexts() = find(TextView::class.java, banner).filter { it.isShown }.map { it.text.toString() }
        assertEquals(listOf("Update ready", "Install"), shownTexts())
        // The banner must hold exactly one action Button and one dismiss ImageButton, and their
        // callbacks fire in click order.
        click(find(Button::class.java, banner).single())
        click(find(ImageButton::class.java, banner).single())
        assertEquals(listOf("button", "dismiss"), events)
        title = "Installed"
        rule.waitForIdle()
        // The title text updates in place while the button text stays the same.
        assertEquals(listOf("Installed", "Install"), shownTexts())
        // Recomposition must not add a second host for the custom content.
        assertEquals(1, find(ComposeView::class.java, banner).size)
    }

    @Test
    fun phoneInputValidatesTheNumberAgainstTheSelectedCountry() {
        val germany = SumUpPhoneInputCountry("DE", "Germany")
        val france = SumUpPhoneInputCountry("FR", "France")
        val results = mutableListOf<Boolean>()
        show {
            var number by remember { mutableStateOf(TextFieldValue()) }
            var country by remember { mutableStateOf(germany) }
            // isAlerted is derived from the last validation result, so the alert's visibility
            // follows validationListener.
            var valid by remember { mutableStateOf(true) }
            SumUpPhoneInput(
                phoneNumber = number,
                onPhoneNumberChange = { number = it },
                countriesList = listOf(germany, france),
                selectedCountry = country,
                onCountrySelected = { country = it },
                isAlerted = !valid,
                alertMessage = "Invalid number",
                validationListener = { valid = it; results += it },
            )
        }
        val input = find(SumUpPhoneInput::class.java).single()
        // The first EditText in the input is the number field; the alert is found by its message
        // text.
        val field = find(EditText::class.java, input).first()
        val alert = find(TextView::class.java, input).single { it.text.toString() == "Invalid number" }
        val shown = mutableListOf<Boolean>()
        // Each number goes through setText on the UI thread. The test expects 123 to fail and the
        // second number to pass for Germany, which hides the alert.
        for (number in listOf("123", "030 12345678")) {
            rule.runOnUiThread { field.setText(number) }
            rule.waitForIdle()
            shown += alert.isShown
        }
        // Clicking the first TextView in the input opens the country list that the next step picks
        // from.
        click(find(TextView::class.java, input).first())
        // Position 1 follows the countriesList order, so it selects France. The number already
        // typed is validated again against France and now fails, which gives the third result and
        // shows the alert again.
        rule.runOnUiThread { find(ListView::class.java, input).single().performItemClick(null, 1, 1) }
        rule.waitForIdle()
        shown += alert.isShown
        assertEquals("FR", input.selectedCountryCode)
        assertEquals(listOf(false, true, false), results)
        assertEquals(listOf(true, false, true), shown)
    }

    @Test
    fun wrappersShowArgumentsChangedAfterTheFirstComposition() {
        var changed by mutableStateOf(false)
        var custom by mutableStateOf(true)
        var phone by mutableStateOf(TextFieldValue("07400 12345"))
        val taps = mutableListOf<String>()
        // Counts how often the custom banner content enters the composition, since remember runs
        // its initializer only at that point.
        var customCompositions = 0
        show {
            Column {
                // Each flip of changed creates a new lambda with a different tag, so the tap log
                // shows which callback the dot view holds.
                val onPageClicked: (Int) -> Unit = if (changed) { page -> taps += "B:$page" } else { page -> taps += "A:$page" }
                SumUpCarouselPagination(pageCount = 3, currentPage = 0, onPageClicked = onPageClicked)
                SumUpAccordion(title = "Fees", showBottomDivider = !changed)
                // Setting custom to false passes a null view, which is expected to remove the
                // custom content host.
                SumUpNotificationBanner(title = if (changed) "New" else "Old", view = if (custom) { { remember { customCompositions++ } } } else null)
                SumUpPhoneInput(phoneNumber = phone, onPhoneNumberChange = { phone = it })
                SumUpMultiInfoButton(
                    startText = "Charge",
                    type = if (changed) SumUpButtonType.PRIMARY else SumUpButtonType.SECONDARY,
                    size = if (changed) ButtonSize.TERA else ButtonSize.GIGA,
                )
            }
        }
        // These views are looked up once before any change and then reused, so the later asserts
        // check the same instances.
        val field = find(EditText::class.java, find(SumUpPhoneInput::class.java).single()).first()
        val banner = find(SumUpNotificationBanner::class.java).single()
        click(find(SumUpCarouselPagination::class.java).single().getChildAt(1))
        // Both changes land in one recomposition after the wait. Clearing the controlled value
        // must also empty the EditText.
        changed = true
        phone = TextFieldValue("")
        rule.waitForIdle()
        val shown = mutableListOf(field.text.toString())
        // Clicking the same dot again logs B:1, which shows that the wrapper swapped in the new
        // listener.
        click(find(SumUpCarouselPagination::class.java).single().getChildAt(1))
        phone = TextFieldValue("+43 664 1234567")
        rule.waitForIdle()
        shown += field.text.toString()
        assertEquals(listOf("A:1", "B:1"), taps)
        // The accordion's third child is expected to be hidden once showBottomDivider turns false.
        assertEquals(false, find(SumUpAccordion::class.java).single().getChildAt(2).isShown)
        // Expects one composition of the custom content and one host, even though the title
        // changed.
        assertEquals(listOf(1, 1), listOf(customCompositions, find(ComposeView::class.java, banner).size))
        assertEquals(listOf("", "+43 664 1234567"), shown)
        val button = find(SumUpMultiInfoButton::class.java).single()
        assertEquals(listOf(SumUpButtonType.PRIMARY, ButtonSize.TERA), listOf(button.type, button.size))
        custom = false
        rule.waitForIdle()
        // After custom turns false, no ComposeView remains inside the banner.
        assertEquals(0, find(ComposeView::class.java, banner).size)
    }
}
