package com.fenvevo.designlib.circuitui.components.stories.compose.timeline

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Draws the track: [numberOfStories] equal rounded segments across the width, [indicatorGap] px apart. */
internal fun DrawScope.drawTimelineIndicatorBackground(
    numberOfStories: Int,
    backgroundColor: Color,
    indicatorGap: Float,
) {
    repeat(numberOfStories) { index ->
        drawSegment(numberOfStories, index, fraction = 1f, color = backgroundColor, indicatorGap = indicatorGap)
    }
}

/**
 * Fills the segments before [playingStoryIndex] and the playing one in proportion to
 * [timestamp] / [duration]; a duration of zero or less leaves the playing segment empty.
 */
internal fun DrawScope.drawTimelineIndicatorForeground(
    numberOfStories: Int,
    playingStoryIndex: Int,
    timestamp: Long,
    duration: Long,
    foregroundColor: Color,
    indicatorGap: Float,
) {
    repeat(playingStoryIndex) { index ->
        drawSegment(numberOfStories, index, fraction = 1f, color = foregroundColor, indicatorGap = indicatorGap)
    }
    val progress = if (duration > 0) (timestamp.toFloat() / duration).coerceIn(0f, 1f) else 0f
    if (progress > 0f) {
        drawSegment(numberOfStories, playingStoryIndex, progress, foregroundColor, indicatorGap)
    }
}

private fun DrawScope.drawSegment(
    numberOfStories: Int,
    index: Int,
    fraction: Float,
    color: Color,
    indicatorGap: Float,
) {
    val segmentWidth = ((size.width - indicatorGap * (numberOfStories - 1)) / numberOfStories).coerceAtLeast(0f)
    drawRoundRect(
        color = color,
        topLeft = Offset(x = index * (segmentWidth + indicatorGap), y = 0f),
        size = Size(width = segmentWidth * fraction, height = size.height),
        cornerRadius = CornerRadius(size.height / 2),
    )
}
