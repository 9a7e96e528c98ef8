package com.fenvevo.designlib.circuitui.components.headerbar.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.fenvevo.designlib.circuitui.components.text.compose.SumUpHeadlineText
import com.fenvevo.designlib.circuitui.compose.theme.CircuitUi
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextSize

/**
 * The header bar frame: a top row (navigation, content, actions) over a bottom row with the large
 * title, which shrinks away as the scroll behaviour's collapsed fraction goes from 0 to 1. Each row
 * gets the title colour, its title alpha and whether its title is visible in the hit test; past
 * half way the top-row title takes over from the bottom-row one.
 */
@Composable
fun SumUpHeaderBarTwoRowLayout(
    topRowContent: @Composable RowScope.(titleColor: Color, titleAlpha: Float, isVisibleInHitTest: Boolean) -> Unit,
    bottomRowContent: @Composable (titleColor: Color, titleAlpha: Float, isVisibleInHitTest: Boolean) -> Unit,
    bottomRowMaximumHeight: Dp,
    scrollBehavior: SumUpHeaderBarScrollBehavior,
    modifier: Modifier = Modifier,
    windowInsets: WindowInsets = SumUpHeaderBarDefaults.windowInsets,
    headerBarColors: SumUpHeaderBarColors = SumUpHeaderBarDefaults.headerBarColors(),
) {
    val collapsedFraction = scrollBehavior.state.collapsedFraction.coerceIn(0f, 1f)
    val titleColor = headerBarColors.titleColor
    Column(
        modifier = modifier
            .background(headerBarColors.containerColor)
            .windowInsetsPadding(windowInsets),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 64.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            topRowContent(titleColor, collapsedFraction, collapsedFraction >= 0.5f)
        }
        if (collapsedFraction < 1f) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(bottomRowMaximumHeight * (1f - collapsedFraction))
                    .clipToBounds(),
                contentAlignment = Alignment.BottomStart,
            ) {
                bottomRowContent(titleColor, 1f - collapsedFraction, collapsedFraction < 0.5f)
            }
        }
    }
}

/** The one-line title of the top row, between the navigation icon and the actions. */
@Composable
fun RowScope.SumUpHeaderBarTopRowTitle(
    title: String,
    titleColor: Color,
    titleAlpha: Float,
    titleTextStyle: SumUpTextSize.Headline,
    isVisibleInHitTest: Boolean,
) {
    SumUpHeadlineText(
        text = title,
        modifier = Modifier
            .weight(1f)
            .alpha(titleAlpha)
            .visibleInHitTest(isVisibleInHitTest),
        color = titleColor,
        size = titleTextStyle,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

/** The large title of the bottom row. */
@Composable
fun SumUpHeaderBarBottomRowTitle(
    title: String,
    titleColor: Color,
    titleAlpha: Float,
    bottomRowAreaTextAlignment: TextAlign,
    isVisibleInHitTest: Boolean,
) {
    SumUpHeadlineText(
        text = title,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = CircuitUi.Spaces.mega, vertical = CircuitUi.Spaces.byte)
            .alpha(titleAlpha)
            .visibleInHitTest(isVisibleInHitTest),
        color = titleColor,
        size = SumUpTextSize.Headline.L,
        textAlign = bottomRowAreaTextAlignment,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

/** A title hidden from the hit test is left out of semantics, so only the shown title is found. */
private fun Modifier.visibleInHitTest(visible: Boolean): Modifier =
    if (visible) this else clearAndSetSemantics { }
