/*
 * Renders each of three header-bar composables inside the design theme and checks, through
 * semantics, what they show and which callbacks their buttons fire. Every click appends a label to
 * the shared clicks list, which the tests compare as a whole and in order; JUnit creates a new
 * instance per test, so each test starts with an empty list. State holders made with
 * mutableStateOf are written mid-test to force recomposition, letting one test cover the collapsed
 * title, the enabled save button and the save progress.
 */
package com.fenvevo.designlib.circuitui.components.headerbar.compose

import androidx.activity.ComponentActivity
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertContentDescriptionEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenvevo.designlib.circuitui.compose.theme.OneDesignLanguageTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@OptIn(ExperimentalMaterial3Api::class)
@RunWith(AndroidJUnit4::class)
class SumUpHeaderBarsTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val clicks = mutableListOf<String>()

    private fun show(content: @Composable () -> Unit) = rule.setContent { OneDesignLanguageTheme(content) }

    @Test
    fun pageBarShowsTitleNavigationAndActionsAndCollapsesTheLargeTitle() {
        // Collapsed fraction fed to the mock scroll behavior; it starts at 0 with the large title
        // shown, and writing 1 later recomposes the bar collapsed.
        var fraction by mutableFloatStateOf(0f)
        show {
            SumUpPageHeaderBar(
                title = "Orders",
                navigationIcon = SumUpHeaderBarIcon.Navigation.Back,
                onNavigationIconClick = { clicks += "back" },
                scrollBehavior = rememberMockSumUpHeaderBarScrollBehavior(fraction),
                navigationIconTestTag = SumUpHeaderBarIcon.Navigation.Back.testTag,
                actions = {
                    SumUpHeaderBarActionButton(SumUpHeaderBarIcon.Action.Settings, "Settings", { clicks += "settings" })
                },
            )
        }
        // The navigation icon is found by the test tag passed in above, and its content
        // description must be Back.
        rule.onNodeWithTag("headerBarNavigationBack").assertContentDescriptionEquals("Back").performClick()
        rule.onNodeWithContentDescription("Settings").performClick()
        // The list must hold exactly these two labels in click order, so a missing or repeated
        // callback fails.
        assertEquals(listOf("back", "settings"), clicks)
        // Expanded, the title found is the large one below the 64dp top row; collapsed, the top row's.
        assertTrue(rule.onNodeWithText("Orders").getUnclippedBoundsInRoot().top >= 64.dp)
        fraction = 1f
        // The compose rule waits for recomposition before reading bounds, so after the fraction
        // write the title found lies within the 64dp top row.
        assertTrue(rule.onNodeWithText("Orders").getUnclippedBoundsInRoot().bottom <= 64.dp)
    }

    @Test
    fun selfContainedBarShowsProgressAndCancel() {
        show {
            SumUpSelfContainedHeaderBar(
                title = "Setup",
                progress = 0.25f,
                navigationIcon = SumUpHeaderBarIcon.Navigation.Close,
                onNavigationIconClick = { clicks += "close" },
                onCancelButtonClick = { clicks += "cancel" },
                scrollBehavior = SumUpHeaderBarDefaults.pinnedHeaderBarScrollBehavior(),
                navigationIconVisible = true,
            )
        }
        // Progress is matched exactly as 0.25 within the range 0 to 1, a determinate indicator
        // unlike the indeterminate one used while saving.
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.25f, 0f..1f))).assertExists()
        rule.onNodeWithText("Setup").assertExists()
        rule.onNodeWithContentDescription("Close").performClick()
        // Cancel is found as a text button, whereas the close icon is found by its content
        // description.
        rule.onNodeWithText("Cancel").performClick()
        assertEquals(listOf("close", "cancel"), clicks)
    }

    @Test
    fun dialogBarShowsSaveDisabledEnabledOrAsProgress() {
        // Both flags start false and are flipped between assertions; reading them inside the
        // content lambda makes the bar recompose on each write.
        var saveEnabled by mutableStateOf(false)
        var saving by mutableStateOf(false)
        show {
            SumUpDialogHeaderBar(
                title = "Edit",
                saveEnabled = saveEnabled,
                onSaveButtonClick = { clicks += "save" },
                navigationIcon = SumUpHeaderBarIcon.Navigation.Close,
                onNavigationIconClick = {},
                scrollBehavior = SumUpHeaderBarDefaults.pinnedHeaderBarScrollBehavior(),
                showSaveButtonProgressIndicator = saving,
            )
        }
        // With saveEnabled false the button exists but is disabled, so nothing is recorded before
        // it is enabled.
        rule.onNodeWithText("Save").assertIsNotEnabled()
        saveEnabled = true
        rule.onNodeWithText("Save").assertIsEnabled().performClick()
        assertEquals(listOf("save"), clicks)
        // Saving swaps the Save label for an indeterminate progress indicator, so the text node is
        // gone.
        saving = true
        rule.onNodeWithText("Save").assertDoesNotExist()
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertExists()
    }
}
