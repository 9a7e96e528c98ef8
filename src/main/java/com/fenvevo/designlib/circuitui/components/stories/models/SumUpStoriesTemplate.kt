package com.fenvevo.designlib.circuitui.components.stories.models

/**
 * What a stories overlay shows: its items, the top bar (timeline and header), the labels read by
 * accessibility services and the error shown when an item cannot be played.
 */
sealed interface SumUpStoriesTemplate {

    /** Stories played from media items (audio, video or images) by a media3 player. */
    data class Media(
        val stories: List<SumUpMediaStoryUiModel>,
        val headerUiModel: SumUpStoriesHeaderUiModel,
        val accessibilityLabels: SumUpStoriesAccessibilityLabels,
        val errorUiModel: SumUpStoriesErrorUiModel,
        val topBarTheme: SumUpStoryTopBarTheme = SumUpStoryTopBarTheme(),
    ) : SumUpStoriesTemplate
}
