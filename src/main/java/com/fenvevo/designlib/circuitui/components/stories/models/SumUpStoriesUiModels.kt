package com.fenvevo.designlib.circuitui.components.stories.models

/** The header above the stories: the title of the set. */
data class SumUpStoriesHeaderUiModel(
    val title: String,
)

/** The bottom text of a story, with a call-to-action button when [buttonText] is set. */
data class SumUpStoryDescriptionUiModel(
    val title: String,
    val text: String? = null,
    val buttonText: String? = null,
)

/** Shown instead of the story when the player fails, with a button that retries. */
data class SumUpStoriesErrorUiModel(
    val title: String,
    val text: String? = null,
    val retryButtonText: String,
)

/**
 * Labels read by accessibility services. The timeline's description is given the zero-based
 * index of the playing story and the number of stories.
 */
data class SumUpStoriesAccessibilityLabels(
    val previousStoryLabel: String? = null,
    val nextStoryLabel: String? = null,
    val playLabel: String? = null,
    val pauseLabel: String? = null,
    val closeLabel: String? = null,
    val storiesTimelineContentDescriptionProvider: (currentIndex: Int, totalStories: Int) -> String =
        { currentIndex, totalStories -> "Story ${currentIndex + 1} of $totalStories" },
)
