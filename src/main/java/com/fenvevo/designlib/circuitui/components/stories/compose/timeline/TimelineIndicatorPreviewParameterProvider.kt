/*
 * Supplies timeline indicator previews with sample inputs. Three entries show a three-story set at
 * the start, the middle and the end. One has an index and a timestamp beyond their range, and one
 * has no stories and a zero duration.
 */
package com.fenvevo.designlib.circuitui.components.stories.compose.timeline

import androidx.compose.ui.tooling.preview.PreviewParameterProvider

/**
 * Holds the values that one preview passes to the indicator drawing.
 */
internal class TimelineIndicatorPreviewModel(
    val numberOfStories: Int,
    val playingStoryIndex: Int,
    val playingStoryTimestamp: Long,
    val playingStoryDuration: Long,
)

/** The indicator at the start, in the middle and at the end, plus inputs the indicator clamps. */
internal class TimelineIndicatorPreviewParameterProvider : PreviewParameterProvider<TimelineIndicatorPreviewModel> {
    /**
     * For example, the second entry, when drawn by drawTimelineIndicatorForeground, fills segment
     * 0 and half of segment 1, since 2500 / 5000 = 0.5.
     */
    override val values = sequenceOf(
        TimelineIndicatorPreviewModel(numberOfStories = 3, playingStoryIndex = 0, playingStoryTimestamp = 0, playingStoryDuration = 5000),
        TimelineIndicatorPreviewModel(numberOfStories = 3, playingStoryIndex = 1, playingStoryTimestamp = 2500, playingStoryDuration = 5000),
        TimelineIndicatorPreviewModel(numberOfStories = 3, playingStoryIndex = 2, playingStoryTimestamp = 5000, playingStoryDuration = 5000),
        TimelineIndicatorPreviewModel(numberOfStories = 5, playingStoryIndex = 7, playingStoryTimestamp = 7000, playingStoryDuration = 5000),
        TimelineIndicatorPreviewModel(numberOfStories = 0, playingStoryIndex = 0, playingStoryTimestamp = 1000, playingStoryDuration = 0),
    )
}
