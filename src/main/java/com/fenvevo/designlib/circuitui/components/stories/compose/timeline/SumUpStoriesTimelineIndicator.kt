/*
 * Draws a stories progress timeline as one horizontal Canvas, split into one segment per story.
 * The theme's two colour attributes are resolved first, then the background pass and after it the
 * foreground pass paint with clamped inputs, so the foreground lands on top. Accessibility comes
 * from progress semantics plus a caller-supplied content description. A private preview renders
 * the indicator with sample models.
 */
package com.fenvevo.designlib.circuitui.components.stories.compose.timeline

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.progressSemantics
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.fenvevo.designlib.circuitui.components.stories.models.SumUpTimelineIndicatorTheme
import com.fenvevo.designlib.circuitui.compose.theme.CircuitUi
import com.fenvevo.designlib.circuitui.compose.theme.OneDesignLanguageTheme
import com.fenvevo.designlib.circuitui.compose.util.colorFromAttr

/**
 * Fixed bar height, applied through the modifier in the preview.
 */
internal val TIMELINE_INDICATOR_DEFAULT_HEIGHT = 3.dp

@Composable
public fun SumUpStoriesTimelineIndicator(
    numberOfStories: Int,
    playingStoryIndex: Int,
    playingStoryTimestamp: Long,
    playingStoryDuration: Long,
    modifier: Modifier = Modifier,
    contentDescriptionProvider: (currentIndex: Int, totalStories: Int) -> String =
        { currentIndex, totalStories -> "Story ${currentIndex + 1} of $totalStories" },
    theme: SumUpTimelineIndicatorTheme = SumUpTimelineIndicatorTheme.light,
    indicatorGap: Dp = CircuitUi.Spaces.bit,
) {
    // Both colours are resolved outside the Canvas lambda, because the draw scope is not
    // composable.
    val backgroundColor = colorFromAttr(theme.backgroundColorResId)
    val foregroundColor = colorFromAttr(theme.foregroundColorResId)

    Canvas(
        modifier = modifier
            .progressSemantics()
            .semantics {
                // The description uses the raw, unclamped index and count, so the default label
                // for index 0 of 4 reads "Story 1 of 4".
                contentDescription =
                    contentDescriptionProvider(playingStoryIndex, numberOfStories)
            },
    ) {
        // Inputs are clamped so that at least one segment is drawn and progress stays in range.
        drawTimelineIndicatorBackground(
            numberOfStories = numberOfStories.coerceAtLeast(1),
            backgroundColor = backgroundColor,
            indicatorGap = indicatorGap.toPx(),
        )
        // Example: with 3 stories, index 5 becomes 2; with duration 100, timestamp -10 becomes 0;
        // with duration -5 the range is 0..0, so timestamp becomes 0.
        drawTimelineIndicatorForeground(
            numberOfStories = numberOfStories.coerceAtLeast(1),
            playingStoryIndex = playingStoryIndex.coerceIn(0 until numberOfStories.coerceAtLeast(1)),
            timestamp = playingStoryTimestamp.coerceIn(0..playingStoryDuration.coerceAtLeast(0)),
            duration = playingStoryDuration,
            foregroundColor = foregroundColor,
            indicatorGap = indicatorGap.toPx(),
        )
    }
}

/**
 * Renders the indicator at full width and default height, inside OneDesignLanguageTheme, for each
 * model from TimelineIndicatorPreviewParameterProvider.
 */
@Composable
private fun SumUpStoriesTimelineIndicatorPreview(
    @PreviewParameter(TimelineIndicatorPreviewParameterProvider::class) model: TimelineIndicatorPreviewModel,
) {
    OneDesignLanguageTheme {
        SumUpStoriesTimelineIndicator(
            numberOfStories = model.numberOfStories,
            playingStoryIndex = model.playingStoryIndex,
            playingStoryTimestamp = model.playingStoryTimestamp,
            playingStoryDuration = model.playingStoryDuration,
            modifier = Modifier
                .fillMaxWidth()
                .height(TIMELINE_INDICATOR_DEFAULT_HEIGHT),
        )
    }
}
