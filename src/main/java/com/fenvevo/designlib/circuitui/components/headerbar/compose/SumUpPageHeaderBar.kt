package com.fenvevo.designlib.circuitui.components.headerbar.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.tooling.preview.Preview
import com.fenvevo.designlib.circuitui.components.headerbar.compose.actions.SumUpHeaderBarActionList
import com.fenvevo.designlib.circuitui.components.headerbar.compose.actions.SumUpHeaderBarActionListScope
import com.fenvevo.designlib.circuitui.components.headerbar.compose.button.SumUpHeaderBarIconButton
import com.fenvevo.designlib.circuitui.compose.theme.CircuitUi
import com.fenvevo.designlib.circuitui.compose.theme.OneDesignLanguageTheme
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextSize

/**
 * A composable function which displays a header bar
 * with fixed size title in one line on top.
 *
 * For standard page header bar, see [SumUpPageHeaderBar].
 * For header bar with custom content, see another [SumUpPageHeaderBar] overload.
 *
 * @param title The title text to be displayed in the middle of the header bar in the expanded state.
 * @param navigationIcon The icon buttons displayed at the start of the header bar. Note, this should
 * usually be an icon button that triggers even handling navigation back.
 * @param onNavigationIconClick The handler to be called when the navigation icon is clicked.
 * @param scrollBehavior The scroll behavior for the header bar. It handles collapsing and expanding
 * logic when the user interacts with scrolling content.
 * @param modifier The [Modifier] to apply to the bar.
 * @param navigationIconEnabled Whether the navigation icon is in an enabled state. Usually changing
 * this property results in the different button colors. The default value is `true`.
 * @param navigationIconVisible Whether the navigation icon is visible. Note, even if this is false,
 * the navigation icon area still reserves space for the navigation icon.
 * @param navigationIconTestTag The test tag to attach to the navigation icon button.
 * @param actions The (optional) actions to be displayed at the end of the header bar. This area is
 * typically reserved for [SumUpHeaderBarActionButton] and [SumUpHeaderBarActionMenuButton] composable
 * functions, see their documentation for more details.
 * @param windowInsets The [WindowInsets] to apply to the header bar.
 * @param headerBarColors The colors for the header bar.
 */
@Composable
public fun SumUpPageHeaderBar(
    title: String,
    navigationIcon: SumUpHeaderBarIcon.Navigation,
    onNavigationIconClick: () -> Unit,
    scrollBehavior: SumUpHeaderBarScrollBehavior,
    modifier: Modifier = Modifier,
    navigationIconEnabled: Boolean = true,
    navigationIconVisible: Boolean = true,
    navigationIconTestTag: String? = null,
    actions: SumUpHeaderBarActionListScope.() -> Unit = {},
    windowInsets: WindowInsets = SumUpHeaderBarDefaults.windowInsets,
    headerBarColors: SumUpHeaderBarColors = SumUpHeaderBarDefaults.headerBarColors(),
) {
    // Text-only form: it supplies a one-line top-row title in Headline.S, and the same title
    // string also fills the bottom row inside the custom-content overload. The titleColor,
    // titleAlpha and isVisibleInHitTest values from the layout are passed straight through to the
    // top-row title.
    SumUpPageHeaderBar(
        title = title,
        topRowContent = { titleColor, titleAlpha, isVisibleInHitTest ->
            SumUpHeaderBarTopRowTitle(
                title = title,
                titleColor = titleColor,
                titleAlpha = titleAlpha,
                titleTextStyle = SumUpTextSize.Headline.S,
                isVisibleInHitTest = isVisibleInHitTest,
            )
        },
        navigationIcon = navigationIcon,
        onNavigationIconClick = onNavigationIconClick,
        scrollBehavior = scrollBehavior,
        modifier = modifier,
        navigationIconEnabled = navigationIconEnabled,
        navigationIconVisible = navigationIconVisible,
        navigationIconTestTag = navigationIconTestTag,
        actions = actions,
        windowInsets = windowInsets,
        headerBarColors = headerBarColors,
    )
}

/**
 * A composable function which displays a header bar
 * with fixed size title in one line on top.
 *
 * For standard page header bar, see [SumUpPageHeaderBar].
 * For header bar with custom content, see another [SumUpPageHeaderBar] overload.
 *
 * @param title The title text to be displayed in the top or center area of the header bar in the collapsed
 * and expanded state respectively.
 * @param navigationIcon The icon buttons displayed at the start of the header bar. Note, this should
 * usually be an icon button that triggers even handling navigation back.
 * @param onNavigationIconClick The handler to be called when the navigation icon is clicked.
 * @param scrollBehavior The scroll behavior for the header bar. It handles collapsing and expanding
 * logic when the user interacts with scrolling content.
 * @param modifier The [Modifier] to apply to the bar.
 * @param actions The (optional) actions to be displayed at the end of the header bar. This area is
 * typically reserved for [SumUpHeaderBarActionButton] and [SumUpHeaderBarActionMenuButton] composable
 * functions, see their documentation for more details.
 * @param windowInsets The [WindowInsets] to apply to the header bar.
 * @param headerBarColors The colors for the header bar.
 */
@Deprecated(
    message = "A temporarily added header bar composable function intended to ensure compatibility with the KMP project.",
    replaceWith = ReplaceWith(
        expression = """
                SumUpPageHeaderBar(
                    title = title,
                    navigationIcon = navigationIcon,
                    navigationIconEnabled = true,
                    navigationIconVisible = true,
                    navigationIconTestTag = null,
                    onNavigationIconClick = onNavigationIconClick,
                    scrollBehavior = scrollBehavior,
                    modifier = modifier,
                    actions = actions,
                    windowInsets = windowInsets,
                    headerBarColors = headerBarColors
                )
            """,
    ),
)
/**
 * A call that sets none of the three navigation-icon arguments resolves here rather than to the
 * full overload. Kotlin prefers the candidate that leaves fewer defaulted parameters unfilled. The
 * ReplaceWith expression names those three, so the replaced call reaches the full overload.
 */
@Composable
public fun SumUpPageHeaderBar(
    title: String,
    navigationIcon: SumUpHeaderBarIcon.Navigation,
    onNavigationIconClick: () -> Unit,
    scrollBehavior: SumUpHeaderBarScrollBehavior,
    modifier: Modifier = Modifier,
    actions: SumUpHeaderBarActionListScope.() -> Unit = {},
    windowInsets: WindowInsets = SumUpHeaderBarDefaults.windowInsets,
    headerBarColors: SumUpHeaderBarColors = SumUpHeaderBarDefaults.headerBarColors(),
) {
    // Naming navigationIconEnabled, navigationIconVisible and navigationIconTestTag makes this
    // call resolve to the full overload. With only the shared arguments it would resolve back to
    // this function and recurse without end. The forwarded true, true and null equal the full
    // overload's defaults, so the output matches a call to it that omits them.
    SumUpPageHeaderBar(
        title = title,
        navigationIcon = navigationIcon,
        navigationIconEnabled = true,
        navigationIconVisible = true,
        navigationIconTestTag = null,
        onNavigationIconClick = onNavigationIconClick,
        scrollBehavior = scrollBehavior,
        modifier = modifier,
        actions = actions,
        windowInsets = windowInsets,
        headerBarColors = headerBarColors,
    )
}

/**
 * A composable function which displays a header bar
 * with custom content.
 *
 * For standard page header bar, see another [SumUpPageHeaderBar] overload with a single [title].
 *
 * @param title The title text to be displayed in the center area of the bottom row.
 * @param topRowContent The top row content of the header bar. This composable gives the access to the
 * following parameters:
 * - The receiver is the [RowScope] ([Row] context).
 * - The [titleColor] is the calculated [Color] of the title text. Note, this should be applied to all
 *   elements in this parameter to achieve the color transformation effect according to the [scrollBehavior].
 * - The [titleAlpha] is the calculated alpha of the title text. Note, this should be usually applied
 *   only to the title of the top row.
 * - The last parameter [isVisibleInHitTest] indicates whether a content is visible in the hit test.
 *   Based on this, setting a test tag separately for each state of the same content is suggested.
 *
 *  See [SumUpHeaderBarTopRowTitle] for example usage.
 * @param navigationIcon The icon buttons displayed at the start of the header bar. Note, this should
 * usually be an icon button that triggers even handling navigation back.
 * @param onNavigationIconClick The handler to be called when the navigation icon is clicked.
 * @param scrollBehavior The scroll behavior for the header bar. It handles collapsing and expanding
 * logic when the user interacts with scrolling content.
 * @param modifier The [Modifier] to apply to the bar.
 * @param navigationIconEnabled Whether the navigation icon is in an enabled state. Usually changing
 * this property results in the different button colors. The default value is `true`.
 * @param navigationIconVisible Whether the navigation icon is visible. Note, even if this is false,
 * the navigation icon area still reserves space for the navigation icon.
 * @param navigationIconTestTag The test tag to attach to the navigation icon button.
 * @param actions The (optional) actions to be displayed at the end of the header bar. This area is
 * typically reserved for [SumUpHeaderBarActionButton] and [SumUpHeaderBarActionMenuButton] composable
 * functions, see their documentation for more details.
 * @param windowInsets The [WindowInsets] to apply to the header bar.
 * @param headerBarColors The colors for the header bar.
 */
@Composable
public fun SumUpPageHeaderBar(
    title: String,
    topRowContent: @Composable RowScope.(titleColor: Color, titleAlpha: Float, isVisibleInHitTest: Boolean) -> Unit,
    navigationIcon: SumUpHeaderBarIcon.Navigation,
    onNavigationIconClick: () -> Unit,
    scrollBehavior: SumUpHeaderBarScrollBehavior,
    modifier: Modifier = Modifier,
    navigationIconEnabled: Boolean = true,
    navigationIconVisible: Boolean = true,
    navigationIconTestTag: String? = null,
    actions: SumUpHeaderBarActionListScope.() -> Unit = {},
    windowInsets: WindowInsets = SumUpHeaderBarDefaults.windowInsets,
    headerBarColors: SumUpHeaderBarColors = SumUpHeaderBarDefaults.headerBarColors(),
) {
    // The top row lays out, from start to end, the navigation area, then the caller's
    // topRowContent, then the actions. Moving topRowContent changes where the title sits between
    // them. The bottom row holds the larger title. Both row lambdas are handed titleColor,
    // titleAlpha and isVisibleInHitTest by the layout rather than computing them here.
    SumUpHeaderBarTwoRowLayout(
        topRowContent = { titleColor, titleAlpha, isVisibleInHitTest ->
            if (navigationIconVisible) {
                // When navigationIconVisible is false this button is not composed at all. Its
                // click handler, content description and test tag are then absent, and only the
                // Spacer of width mega holds the place. The horizontal padding of byte matches the
                // padding on the action row at the other end of the top row.
                SumUpHeaderBarIconButton(
                    onClick = onNavigationIconClick,
                    icon = ImageVector.vectorResource(navigationIcon.iconResId),
                    contentDescription = navigationIcon.contentDescription(),
                    modifier = Modifier
                        .padding(
                            horizontal = CircuitUi.Spaces.byte,
                        )
                        .semantics {
                            // testTag only accepts a non-null String, so a null tag leaves the
                            // node without a test tag instead of assigning one. The smart cast
                            // works because navigationIconTestTag is a read-only parameter
                            // captured by the lambda.
                            if (navigationIconTestTag != null) {
                                testTag = navigationIconTestTag
                            }
                        },
                    enabled = navigationIconEnabled,
                    colors = headerBarColors.buttonColors,
                )
            } else {
                // Keeps the navigation icon's space reserved while it is hidden
                Spacer(modifier = Modifier.width(CircuitUi.Spaces.mega))
            }
            topRowContent(titleColor, titleAlpha, isVisibleInHitTest)
            Row(
                modifier = Modifier
                    .widthIn(
                        min = CircuitUi.Spaces.mega,
                    )
                    .padding(
                        horizontal = CircuitUi.Spaces.byte,
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The action area is never narrower than mega, the same width as the spacer used
                // for a hidden navigation icon. This keeps the top-row content between two areas
                // of at least that width, even when the actions lambda adds nothing.
                SumUpHeaderBarActionList(
                    scrollBehavior = scrollBehavior,
                    headerBarColors = headerBarColors,
                    content = actions,
                )
            }
        },
        bottomRowContent = { titleColor, titleAlpha, isVisibleInHitTest ->
            SumUpHeaderBarBottomRowTitle(
                title = title,
                titleColor = titleColor,
                titleAlpha = titleAlpha,
                bottomRowAreaTextAlignment = SumUpHeaderBarDefaults.headerBarTitleTextAlignment,
                isVisibleInHitTest = isVisibleInHitTest,
            )
        },
        bottomRowMaximumHeight = SumUpHeaderBarDefaults.bottomRowTitleMaximumHeight,
        scrollBehavior = scrollBehavior,
        modifier = modifier,
        windowInsets = windowInsets,
        headerBarColors = headerBarColors,
    )
}

/**
 * A composable function which displays a header bar
 * with custom content.
 *
 * For standard page header bar, see another [SumUpPageHeaderBar] overload with a single [title].
 *
 * @param title The title text to be displayed in the center area of the bottom row.
 * @param topRowContent The top row content of the header bar. This composable gives the access to the
 * following parameters,
 * - The receiver is the [RowScope] ([Row] context).
 * - The [titleColor] which is the calculated [Color] of the title text. Note, this should be applied
 *   to all elements in this parameter to achieve the color transformation effect according to the [scrollBehavior].
 * - The [titleAlpha] which is the calculated alpha of the title text. Note, this should be usually
 *   applied only to the title of the top row.
 * - The last parameter [isVisibleInHitTest] indicates whether a content is visible in the hit test.
 *   Based on this, setting a test tag separately for each state of the same content is suggested.
 *
 * See [SumUpHeaderBarTopRowTitle] for example usage.
 * @param navigationIcon The icon buttons displayed at the start of the header bar. Note, this should
 * usually be an icon button that triggers even handling navigation back.
 * @param onNavigationIconClick The handler to be called when the navigation icon is clicked.
 * @param scrollBehavior The scroll behavior for the header bar. It handles collapsing and expanding
 * logic when the user interacts with scrolling content.
 * @param modifier The [Modifier] to apply to the bar.
 * @param actions The (optional) actions to be displayed at the end of the header bar. This area is
 * typically reserved for [SumUpHeaderBarActionButton] and [SumUpHeaderBarActionMenuButton] composable
 * functions, see their documentation for more details.
 * @param windowInsets The [WindowInsets] to apply to the header bar.
 * @param headerBarColors The colors for the header bar.
 */
@Deprecated(
    message = "A temporarily added header bar composable function intended to ensure compatibility with the KMP project.",
    replaceWith = ReplaceWith(
        expression = """
                SumUpPageHeaderBar(
                    title = title,
                    topRowContent = topRowContent,
                    navigationIcon = navigationIcon,
                    navigationIconEnabled = true,
                    navigationIconVisible = true,
                    navigationIconTestTag = null,
                    onNavigationIconClick = onNavigationIconClick,
                    scrollBehavior = scrollBehavior,
                    modifier = modifier,
                    actions = actions,
                    windowInsets = windowInsets,
                    headerBarColors = headerBarColors
                )
            """,
    ),
)
/**
 * Same resolution rule as the text-only deprecated overload applies here. A call that passes
 * topRowContent but none of the navigation-icon arguments lands here instead of on the full
 * overload.
 */
@Composable
public fun SumUpPageHeaderBar(
    title: String,
    topRowContent: @Composable RowScope.(titleColor: Color, titleAlpha: Float, isVisibleInHitTest: Boolean) -> Unit,
    navigationIcon: SumUpHeaderBarIcon.Navigation,
    onNavigationIconClick: () -> Unit,
    scrollBehavior: SumUpHeaderBarScrollBehavior,
    modifier: Modifier = Modifier,
    actions: SumUpHeaderBarActionListScope.() -> Unit = {},
    windowInsets: WindowInsets = SumUpHeaderBarDefaults.windowInsets,
    headerBarColors: SumUpHeaderBarColors = SumUpHeaderBarDefaults.headerBarColors(),
) {
    // Same as the text-only forwarding call: the named navigation-icon arguments keep this from
    // resolving to itself. The values true, true and null match the full overload's defaults.
    SumUpPageHeaderBar(
        title = title,
        topRowContent = topRowContent,
        navigationIcon = navigationIcon,
        navigationIconEnabled = true,
        navigationIconVisible = true,
        navigationIconTestTag = null,
        onNavigationIconClick = onNavigationIconClick,
        scrollBehavior = scrollBehavior,
        modifier = modifier,
        actions = actions,
        windowInsets = windowInsets,
        headerBarColors = headerBarColors,
    )
}

/**
 * Expanded preview: the mock scroll behaviour gets 0.0f here and 1.0f in the collapsed preview.
 * The second bar pairs a long title with three actions to show truncation once the icons take
 * their width.
 */
@Preview(showBackground = true)
@Composable
private fun SumUpPageHeaderBarExpandedPreview() {
    OneDesignLanguageTheme {
        // The Column stacks the short-title and long-title bars, so both variants render in one
        // preview frame at full width.
        Column(modifier = Modifier.fillMaxWidth()) {
            SumUpPageHeaderBar(
                title = "Title",
                navigationIcon = SumUpHeaderBarIcon.Navigation.Back,
                onNavigationIconClick = {},
                scrollBehavior = rememberMockSumUpHeaderBarScrollBehavior(0.0f),
                actions = {
                    SumUpHeaderBarActionButton(
                        icon = SumUpHeaderBarIcon.Action.Close,
                        contentDescription = "Close",
                        onActionClick = {},
                        isEnabled = true,
                    )
                    SumUpHeaderBarActionButton(
                        icon = SumUpHeaderBarIcon.Action.Settings,
                        contentDescription = "Settings",
                        onActionClick = {},
                        isEnabled = true,
                    )
                },
            )
            SumUpPageHeaderBar(
                title = "Long title that will be truncated due to extra space required for icons",
                navigationIcon = SumUpHeaderBarIcon.Navigation.Back,
                onNavigationIconClick = {},
                scrollBehavior = rememberMockSumUpHeaderBarScrollBehavior(0.0f),
                actions = {
                    SumUpHeaderBarActionButton(
                        icon = SumUpHeaderBarIcon.Action.Close,
                        contentDescription = "Close",
                        onActionClick = {},
                        isEnabled = true,
                    )
                    SumUpHeaderBarActionButton(
                        icon = SumUpHeaderBarIcon.Action.Settings,
                        contentDescription = "Settings",
                        onActionClick = {},
                        isEnabled = true,
                    )
                    SumUpHeaderBarActionButton(
                        icon = SumUpHeaderBarIcon.Action.Settings,
                        contentDescription = "Settings",
                        onActionClick = {},
                        isEnabled = true,
                    )
                },
            )
        }
    }
}

/**
 * Collapsed counterpart of the expanded preview, with the mock scroll behaviour at 1.0f. The first
 * bar has a single action, while the second keeps the long title and three actions.
 */
@Preview(showBackground = true)
@Composable
private fun SumUpPageHeaderBarCollapsedPreview() {
    OneDesignLanguageTheme {
        Column(modifier = Modifier.fillMaxWidth()) {
            SumUpPageHeaderBar(
                title = "Title",
                navigationIcon = SumUpHeaderBarIcon.Navigation.Back,
                onNavigationIconClick = {},
                scrollBehavior = rememberMockSumUpHeaderBarScrollBehavior(1.0f),
                actions = {
                    SumUpHeaderBarActionButton(
                        icon = SumUpHeaderBarIcon.Action.Close,
                        contentDescription = "Close",
                        onActionClick = {},
                        isEnabled = true,
                    )
                },
            )
            SumUpPageHeaderBar(
                title = "Long title that will be truncated due to extra space required for icons",
                navigationIcon = SumUpHeaderBarIcon.Navigation.Back,
                onNavigationIconClick = {},
                scrollBehavior = rememberMockSumUpHeaderBarScrollBehavior(1.0f),
                actions = {
                    SumUpHeaderBarActionButton(
                        icon = SumUpHeaderBarIcon.Action.Close,
                        contentDescription = "Close",
                        onActionClick = {},
                        isEnabled = true,
                    )
                    SumUpHeaderBarActionButton(
                        icon = SumUpHeaderBarIcon.Action.Settings,
                        contentDescription = "Settings",
                        onActionClick = {},
                        isEnabled = true,
                    )
                    SumUpHeaderBarActionButton(
                        icon = SumUpHeaderBarIcon.Action.Settings,
                        contentDescription = "Settings",
                        onActionClick = {},
                        isEnabled = true,
                    )
                },
            )
        }
    }
}
