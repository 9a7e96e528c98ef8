package com.fenvevo.designlib.circuitui.components.stories.models

import androidx.media3.common.MediaItem

/** One story: the media it plays and the text shown at its bottom. */
data class SumUpMediaStoryUiModel(
    val mediaItem: MediaItem,
    val description: SumUpStoryDescriptionUiModel,
    val descriptionTheme: SumUpStoryDescriptionTheme = SumUpStoryDescriptionTheme.light,
)
