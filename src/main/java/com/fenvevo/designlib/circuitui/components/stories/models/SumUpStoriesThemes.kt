package com.fenvevo.designlib.circuitui.components.stories.models

import androidx.annotation.AttrRes
import androidx.compose.ui.graphics.Color
import com.fenvevo.designlib.circuitui.R

/** The timeline's track and progress colours, as theme colour attributes. */
class SumUpTimelineIndicatorTheme(
    @AttrRes val backgroundColorResId: Int,
    @AttrRes val foregroundColorResId: Int,
) {
    companion object {
        /** Light segments, for stories over dark media. */
        val light = SumUpTimelineIndicatorTheme(
            backgroundColorResId = R.attr.sumupStoriesTimelineTrackColor,
            foregroundColorResId = R.attr.sumupStoriesTimelineProgressColor,
        )
    }
}

/** The colour of the header's title and buttons. */
data class SumUpStoriesHeaderTheme(val contentColor: Color) {
    companion object {
        val light = SumUpStoriesHeaderTheme(contentColor = Color.White)
    }
}

/** The top bar: the timeline above the header. */
data class SumUpStoryTopBarTheme(
    val timelineIndicatorTheme: SumUpTimelineIndicatorTheme = SumUpTimelineIndicatorTheme.light,
    val headerTheme: SumUpStoriesHeaderTheme = SumUpStoriesHeaderTheme.light,
)

/** The colour of a story's description text. */
data class SumUpStoryDescriptionTheme(val textColor: Color) {
    companion object {
        val light = SumUpStoryDescriptionTheme(textColor = Color.White)
    }
}
