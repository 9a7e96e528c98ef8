package com.fenvevo.designlib.circuitui.components.headerbar.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.rememberTopAppBarState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview

import com.fenvevo.designlib.circuitui.R
import com.fenvevo.designlib.circuitui.components.headerbar.compose.button.SumUpHeaderBarIconButton
import com.fenvevo.designlib.circuitui.components.headerbar.compose.button.SumUpHeaderBarTextButton
import com.fenvevo.designlib.circuitui.compose.theme.CircuitUi
import com.fenvevo.designlib.circuitui.compose.theme.OneDesignLanguageTheme

/**
 * Interactive header bar used in flows, modals and bottom sheets.
 * Header bar that was introduced with One Design Language project.
 *
 * [SumUpSelfContainedHeaderBar] represents interactive header bar that can contain:
 * - a progress indicator that shows current progress;
 * - a navigation icon;
 * - a cancel button that can be hidden and shown when necessary.
 *
 * @param title header bar title.
 * @param progress a value between 0 and 1 that represents progress being shown with the progress indicator.
 * @param navigationIcon header bar navigation icon following the pattern described in [SumUpHeaderBarIcon.Navigation].
 * @param onNavigationIconClick lambda to be called when user presses on the navigation icon.
 * @param onCancelButtonClick lambda to be called when user presses on the cancel button.
 * @param scrollBehavior a scroll behavior controlling collapsibility of header bar.
 * @param progressIndicatorColor color of the progress indicator.
 * @param progressIndicatorTrackColor color of the progress indicator track.
 * @param modifier modifier following the Compose principles.
 * @param navigationIconEnabled Whether the header bar navigation icon should be enabled.
 * @param navigationIconVisible Whether the header bar navigation icon should be visible.
 * @param navigationIconTestTag test tag for the header bar navigation icon.
 * @param windowInsets window insets that will be respected by header bar.
 * @param headerBarColors colors of the header bar.
 */
@Composable
fun SumUpSelfContainedHeaderBar(
    title: String,
    progress: Float,
    navigationIcon: SumUpHeaderBarIcon.Navigation,
    onNavigationIconClick: () -> Unit,
    onCancelButtonClick: () -> Unit,
    scrollBehavior: SumUpHeaderBarScrollBehavior,
    progressIndicatorColor: Color,
    progressIndicatorTrackColor: Color,
    modifier: Modifier = Modifier,
    navigationIconEnabled: Boolean = true,
    navigationIconVisible: Boolean = true,
    navigationIconTestTag: String? = null,
    windowInsets: WindowInsets = SumUpHeaderBarDefaults.windowInsets,
    headerBarColors: SumUpHeaderBarColors = SumUpHeaderBarDefaults.headerBarColors(),
) {
    // This delegates to the overload that takes custom top row content. The lambda ignores the
    // color, alpha and hit-test arguments it receives and draws only the progress
    // indicator.
    SumUpSelfContainedHeaderBar(
        title = title,
        topRowContent = { _, _, _ ->
            var progressIndicatorBoundsInParent by remember {
                // Starting at Rect.Zero with a parent width of 0 makes the bias formula give (-w)
                // / (-w) - 1 = 0 for any non-zero indicator width w. So the first computed bias
                // still centers the indicator inside its box.
                mutableStateOf(Rect.Zero)
            }
            var parentWidthInPixels by remember {
                mutableFloatStateOf(0f)
            }
            var progressIndicatorHorizontalBias by remember {
                // Zero bias centers the indicator within its own box until the first placement has
                // been measured.
                mutableFloatStateOf(0f)
            }
            val progressIndicatorWidthInPixels = with(LocalDensity.current) {
                // The width is converted with the current density so it is in the same pixel units
                // as the bounds and parent width reported by onPlaced.
                SumUpHeaderBarDefaults.selfContainedFlowProgressIndicatorWidth.toPx()
            }

            // Keeps the progress indicator centered within the parent row
            LaunchedEffect(progressIndicatorBoundsInParent, parentWidthInPixels) {
                // The bias is recomputed only after placement reports new bounds or a new parent
                // width. The first frame therefore draws with the previous bias, which is 0 at the
                // start. The goal is to center the indicator in the whole parent row rather than
                // in its own box. The box sits between a navigation button or spacer and the
                // cancel button, and those two sides can differ in width. Example: parent 400px,
                // box left 56px, box width 260px, indicator 100px gives (400 - 112 - 100) / (260 -
                // 100) - 1 = 0.175. Within the 160px of free space that puts the indicator's left
                // edge at 80 * 1.175 = 94px in the box, which is 150px in the row, exactly (400 -
                // 100) / 2. If the box cannot reach the row's center, the result is clamped to -1
                // or 1 and the indicator sticks to the nearer box edge.
                progressIndicatorHorizontalBias =
                    calculateProgressIndicatorHorizontalBias(
                        parentWidthInPx = parentWidthInPixels,
                        boundsInParent = progressIndicatorBoundsInParent,
                        indicatorWidthInPx = progressIndicatorWidthInPixels,
                    )
            }
            Box(
                modifier = Modifier
                    .padding(
                        vertical = CircuitUi.Spaces.kilo,
                    )
                    .weight(1f, fill = true)
                    .wrapContentHeight()
                    .onPlaced { layoutCoordinates ->
                        progressIndicatorBoundsInParent = layoutCoordinates.boundsInParent()
                        // If there are no parent coordinates, the width falls back to 0. The bias
                        // is then computed from that 0, and clamping keeps the result within -1
                        // and 1.
                        parentWidthInPixels =
                            layoutCoordinates.parentLayoutCoordinates?.size?.width?.toFloat() ?: 0f
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                // sizeIn caps the width at selfContainedFlowProgressIndicatorWidth, and
                // fillMaxWidth then fills up to that cap. When the box is narrower than the cap,
                // the indicator shrinks to the box width. An empty drawStopIndicator suppresses
                // the end marker. Progress is passed as a lambda, so a changing value is read when
                // the indicator draws.
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier
                        .align(
                            BiasAlignment(
                                horizontalBias = progressIndicatorHorizontalBias,
                                verticalBias = 0f,
                            ),
                        )
                        .sizeIn(
                            maxWidth = SumUpHeaderBarDefaults.selfContainedFlowProgressIndicatorWidth,
                            maxHeight = SumUpHeaderBarDefaults.selfContainedFlowProgressIndicatorHeight,
                        )
                        .fillMaxWidth(),
                    color = progressIndicatorColor,
                    trackColor = progressIndicatorTrackColor,
                    strokeCap = StrokeCap.Round,
                    gapSize = SumUpHeaderBarDefaults.selfContainedFlowProgressIndicatorGap,
                    drawStopIndicator = {},
                )
            }
        },
        navigationIcon = navigationIcon,
        navigationIconEnabled = navigationIconEnabled,
        navigationIconVisible = navigationIconVisible,
        navigationIconTestTag = navigationIconTestTag,
        onNavigationIconClick = onNavigationIconClick,
        onCancelButtonClick = onCancelButtonClick,
        scrollBehavior = scrollBehavior,
        modifier = modifier,
        windowInsets = windowInsets,
        headerBarColors = headerBarColors,
    )
}

/**
 * [SumUpSelfContainedHeaderBar] with the default progress indicator colors.
 *
 * @param title header bar title.
 * @param progress a value between 0 and 1 that represents progress being shown with the progress indicator.
 * @param navigationIcon header bar navigation icon following the pattern described in [SumUpHeaderBarIcon.Navigation].
 * @param onNavigationIconClick lambda to be called when user presses on the navigation icon.
 * @param onCancelButtonClick lambda to be called when user presses on the cancel button.
 * @param scrollBehavior a scroll behavior controlling collapsibility of header bar.
 * @param modifier modifier following the Compose principles.
 * @param navigationIconEnabled Whether the header bar navigation icon should be enabled.
 * @param navigationIconVisible Whether the header bar navigation icon should be visible.
 * @param navigationIconTestTag test tag for the header bar navigation icon.
 * @param windowInsets window insets that will be respected by header bar.
 * @param headerBarColors colors of the header bar.
 */
@Composable
fun SumUpSelfContainedHeaderBar(
    title: String,
    progress: Float,
    navigationIcon: SumUpHeaderBarIcon.Navigation,
    onNavigationIconClick: () -> Unit,
    onCancelButtonClick: () -> Unit,
    scrollBehavior: SumUpHeaderBarScrollBehavior,
    modifier: Modifier = Modifier,
    navigationIconEnabled: Boolean = true,
    navigationIconVisible: Boolean = true,
    navigationIconTestTag: String? = null,
    windowInsets: WindowInsets = SumUpHeaderBarDefaults.windowInsets,
    headerBarColors: SumUpHeaderBarColors = SumUpHeaderBarDefaults.headerBarColors(),
) {
    // This fills the indicator colors from the theme: accent foreground for progress and highlight
    // background for the track.
    SumUpSelfContainedHeaderBar(
        title = title,
        progress = progress,
        navigationIcon = navigationIcon,
        onNavigationIconClick = onNavigationIconClick,
        onCancelButtonClick = onCancelButtonClick,
        scrollBehavior = scrollBehavior,
        progressIndicatorColor = CircuitUi.Colors.Foregrounds.accent,
        progressIndicatorTrackColor = CircuitUi.Colors.Backgrounds.highlight,
        modifier = modifier,
        navigationIconEnabled = navigationIconEnabled,
        navigationIconVisible = navigationIconVisible,
        navigationIconTestTag = navigationIconTestTag,
        windowInsets = windowInsets,
        headerBarColors = headerBarColors,
    )
}

/**
 * A temporarily added header bar composable function intended to ensure compatibility with the KMP project.
 */
@Composable
@Deprecated(
    "A temporarily added header bar composable function intended to ensure compatibility with the KMP project.",
    replaceWith = ReplaceWith(
        """SumUpSelfContainedHeaderBar(
    title = title,
    progress = progress,
    navigationIcon = navigationIcon,
    navigationIconEnabled = true,
    navigationIconVisible = true,
    navigationIconTestTag = null,
    onNavigationIconClick = onNavigationIconClick,
    onCancelButtonClick = onCancelButtonClick,
    scrollBehavior = scrollBehavior,
    modifier = modifier,
    windowInsets = windowInsets,
    headerBarColors = headerBarColors
)""",
    ),
)
/**
 * This deprecated overload has no enabled, visible or test tag parameters. The navigation icon is
 * always enabled and visible, and no test tag is set.
 */
fun SumUpSelfContainedHeaderBar(
    title: String,
    progress: Float,
    navigationIcon: SumUpHeaderBarIcon.Navigation,
    onNavigationIconClick: () -> Unit,
    onCancelButtonClick: () -> Unit,
    scrollBehavior: SumUpHeaderBarScrollBehavior,
    modifier: Modifier = Modifier,
    windowInsets: WindowInsets = SumUpHeaderBarDefaults.windowInsets,
    headerBarColors: SumUpHeaderBarColors = SumUpHeaderBarDefaults.headerBarColors(),
) = SumUpSelfContainedHeaderBar(
    title = title,
    progress = progress,
    navigationIcon = navigationIcon,
    navigationIconEnabled = true,
    navigationIconVisible = true,
    navigationIconTestTag = null,
    onNavigationIconClick = onNavigationIconClick,
    onCancelButtonClick = onCancelButtonClick,
    scrollBehavior = scrollBehavior,
    modifier = modifier,
    windowInsets = windowInsets,
    headerBarColors = headerBarColors,
)

/**
 * Implementation of [SumUpSelfContainedHeaderBar].
 * Can be used to create the interactive header with a custom top row content (e.g. progress indicator
 * with different composition).
 *
 * @param title the header bar title
 * @param topRowContent the composable to render at top row, with arguments:
 * [RowScope]: row scope of the top row,
 * [Color]: color obtained from [headerBarColors],
 * [Float]: the title alpha,
 * [Boolean]: whether the title is visible in the hit test.
 * @param navigationIcon the navigation icon resource
 * @param onNavigationIconClick the callback when user clicks the navigation icon
 * @param onCancelButtonClick the callback when user clicks the cancel button
 * @param scrollBehavior the scroll behavior that controls the collapsibility
 * @param modifier modifier following the Compose principles
 * @param navigationIconEnabled Whether the header bar navigation icon should be enabled.
 * @param navigationIconVisible Whether the header bar navigation icon should be visible.
 * @param navigationIconTestTag test tag for the header bar navigation icon.
 * @param windowInsets window insets that will be respected by header bar
 * @param headerBarColors the colors to be used in header bar
 */
@Composable
fun SumUpSelfContainedHeaderBar(
    title: String,
    topRowContent: @Composable RowScope.(
        color: Color,
        alpha: Float,
        isVisibleInHitTest: Boolean,
    ) -> Unit,
    navigationIcon: SumUpHeaderBarIcon.Navigation,
    onNavigationIconClick: () -> Unit,
    onCancelButtonClick: () -> Unit,
    scrollBehavior: SumUpHeaderBarScrollBehavior,
    modifier: Modifier = Modifier,
    navigationIconEnabled: Boolean = true,
    navigationIconVisible: Boolean = true,
    navigationIconTestTag: String? = null,
    windowInsets: WindowInsets = SumUpHeaderBarDefaults.windowInsets,
    headerBarColors: SumUpHeaderBarColors = SumUpHeaderBarDefaults.headerBarColors(),
) {
    // The top row is laid out in this order: the navigation button or a spacer, then the caller's
    // content, then the cancel button. The caller's content is placed in the middle. The weighted
    // box in the progress variant takes whatever width the two buttons leave. The bottom row
    // always holds the centered title, capped at bottomRowTitleMaximumHeight.
    SumUpHeaderBarTwoRowLayout(
        modifier = modifier,
        topRowContent = { color, alpha, isVisibleInHitTest ->
            if (navigationIconVisible) {
                // The test tag is set only when one is given. With a null tag the semantics block
                // adds nothing.
                SumUpHeaderBarIconButton(
                    onClick = onNavigationIconClick,
                    icon = ImageVector.vectorResource(id = navigationIcon.iconResId),
                    contentDescription = navigationIcon.contentDescription(),
                    enabled = navigationIconEnabled,
                    colors = headerBarColors.buttonColors,
                    modifier = Modifier
                        .padding(horizontal = CircuitUi.Spaces.byte)
                        .semantics { navigationIconTestTag?.let { testTag = it } },
                )
            } else {
                // When the navigation icon is hidden, this spacer keeps a fixed leading gap so the
                // top row content does not touch the start edge.
                Spacer(modifier = Modifier.width(CircuitUi.Spaces.mega))
            }

            topRowContent(color, alpha, isVisibleInHitTest)

            SumUpHeaderBarTextButton(
                onClick = onCancelButtonClick,
                text = stringResource(id = R.string.circuit_navigationHeader_cancelButton_title),
                modifier = Modifier.padding(horizontal = CircuitUi.Spaces.mega),
                colors = headerBarColors.buttonColors,
            )
        },
        bottomRowContent = { color, alpha, isVisibleInHitTest ->
            SumUpHeaderBarBottomRowTitle(
                title = title,
                bottomRowAreaTextAlignment = TextAlign.Center,
                titleColor = color,
                titleAlpha = alpha,
                isVisibleInHitTest = isVisibleInHitTest,
            )
        },
        bottomRowMaximumHeight = SumUpHeaderBarDefaults.bottomRowTitleMaximumHeight,
        scrollBehavior = scrollBehavior,
        windowInsets = windowInsets,
        headerBarColors = headerBarColors,
    )
}

/**
 * A temporarily added header bar composable function intended to ensure compatibility with the KMP project.
 */
@Composable
@Deprecated(
    "A temporarily added header bar composable function intended to ensure compatibility with the KMP project.",
    replaceWith = ReplaceWith(
        """SumUpSelfContainedHeaderBar(
    title = title,
    topRowContent = topRowContent,
    navigationIcon = navigationIcon,
    navigationIconEnabled = true,
    navigationIconVisible = true,
    navigationIconTestTag = navigationIconTestTag,
    onNavigationIconClick = onNavigationIconClick,
    onCancelButtonClick = onCancelButtonClick,
    scrollBehavior = scrollBehavior,
    modifier = modifier,
    windowInsets = windowInsets,
    headerBarColors = headerBarColors
)""",
    ),
)
/**
 * This deprecated overload always shows and enables the navigation icon. Unlike the progress
 * variant, it still forwards the test tag.
 */
fun SumUpSelfContainedHeaderBar(
    title: String,
    topRowContent: @Composable RowScope.(
        color: Color,
        alpha: Float,
        isVisibleInHitTest: Boolean,
    ) -> Unit,
    navigationIcon: SumUpHeaderBarIcon.Navigation,
    onNavigationIconClick: () -> Unit,
    onCancelButtonClick: () -> Unit,
    scrollBehavior: SumUpHeaderBarScrollBehavior,
    modifier: Modifier = Modifier,
    navigationIconTestTag: String? = null,
    windowInsets: WindowInsets = SumUpHeaderBarDefaults.windowInsets,
    headerBarColors: SumUpHeaderBarColors = SumUpHeaderBarDefaults.headerBarColors(),
) = SumUpSelfContainedHeaderBar(
    title = title,
    topRowContent = topRowContent,
    navigationIcon = navigationIcon,
    navigationIconEnabled = true,
    navigationIconVisible = true,
    navigationIconTestTag = navigationIconTestTag,
    onNavigationIconClick = onNavigationIconClick,
    onCancelButtonClick = onCancelButtonClick,
    scrollBehavior = scrollBehavior,
    modifier = modifier,
    windowInsets = windowInsets,
    headerBarColors = headerBarColors,
)

/**
 * Calculates bias between -1 and 1 for horizontal alignment of progress indicator.
 */
internal fun calculateProgressIndicatorHorizontalBias(
    boundsInParent: Rect,
    parentWidthInPx: Float,
    indicatorWidthInPx: Float,
): Float = ((parentWidthInPx - 2 * boundsInParent.left - indicatorWidthInPx) /
    (boundsInParent.width - indicatorWidthInPx) - 1).coerceIn(
    minimumValue = -1f,
    maximumValue = 1f,
)

/**
 * The opt-in is needed because rememberTopAppBarState is experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Preview
@Composable
private fun SumUpSelfContainedHeaderBarExpandedPreview() {
    OneDesignLanguageTheme {
        SumUpSelfContainedHeaderBar(
            title = "Header bar title",
            navigationIcon = SumUpHeaderBarIcon.Navigation.Close,
            progress = 0.5f,
            onNavigationIconClick = { },
            onCancelButtonClick = { },
            modifier = Modifier.fillMaxWidth(),
            scrollBehavior = SumUpHeaderBarDefaults.pinnedHeaderBarScrollBehavior(
                state = rememberTopAppBarState(),
            ),
            headerBarColors = SumUpHeaderBarDefaults.headerBarColors(),
        )
    }
}

/**
 * This differs from the expanded preview only in the initial height offset limit given to the top
 * app bar state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Preview
@Composable
private fun SumUpSelfContainedHeaderBarCollapsedPreview() {
    OneDesignLanguageTheme {
        SumUpSelfContainedHeaderBar(
            title = "Header bar title",
            navigationIcon = SumUpHeaderBarIcon.Navigation.Close,
            progress = 0.5f,
            onNavigationIconClick = { },
            onCancelButtonClick = { },
            modifier = Modifier.fillMaxWidth(),
            scrollBehavior = SumUpHeaderBarDefaults.pinnedHeaderBarScrollBehavior(
                state = rememberTopAppBarState(
                    initialHeightOffsetLimit = -300f,
                ),
            ),
            headerBarColors = SumUpHeaderBarDefaults.headerBarColors(),
        )
    }
}
