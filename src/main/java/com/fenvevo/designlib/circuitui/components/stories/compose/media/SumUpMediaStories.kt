/*
 * Builds a full-screen media stories screen on one shared media player state. The main composable
 * loads every story's media item into the player once, then works out the visible story, the
 * dismissal and each overlay's visibility from the player's current index and status flags.
 * Navigation taps from the container, and from extra arrow buttons when touch exploration is on,
 * seek the player and clear any frame bitmap drawn over the video. The same player state feeds a
 * top bar with a timeline and header, the current story's description floats at the bottom, and an
 * error replaces the player view with a retry state.
 */
package com.fenvevo.designlib.circuitui.components.stories.compose.media

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.media3.common.util.UnstableApi
import com.fenvevo.designlib.circuitui.components.stories.compose.SumUpStoriesContainer
import com.fenvevo.designlib.circuitui.components.stories.compose.SumUpStoriesErrorState
import com.fenvevo.designlib.circuitui.components.stories.compose.SumUpStoriesHeader
import com.fenvevo.designlib.circuitui.components.stories.compose.SumUpStoryDescription
import com.fenvevo.designlib.circuitui.components.stories.compose.timeline.SumUpStoriesTimelineIndicator
import com.fenvevo.designlib.circuitui.components.stories.compose.timeline.TIMELINE_INDICATOR_DEFAULT_HEIGHT
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpMediaStoryUiModel
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoriesAccessibilityLabels
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoriesHeaderUiModel
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoriesTemplate
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoryDescriptionTheme
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoryDescriptionUiModel
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoryTopBarTheme
import com.fenvevo.designlib.circuitui.compose.theme.CircuitUi

/**
 * Renders a full-screen stories overlay for media-based content.
 *
 * This composable handles media playback, progress tracking, autoplay behavior,
 * navigation controls, and dismissal flow for a sequence of story items.
 *
 * The player is initialized with all provided story media items and starts playback
 * once the content is loaded.
 *
 * Dismissal occurs automatically once playback reaches the end.
 *
 * @param template The story template containing:
 *  - list of story items,
 *  - UI models for header, description, and error states,
 *  - theme configuration.
 * @param isRepeatable Whether playback should restart from the beginning
 *  after reaching the end.
 * @param isTouchExplorationEnabled Whether touch exploration (e.g., accessibility mode)
 *  is enabled. When enabled, additional navigation controls are displayed.
 * @param onActionButtonClick Invoked when the call-to-action button is clicked.
 * @param onDismissRequest Invoked when the overlay should be closed.
 */
@UnstableApi
@Composable
fun SumUpMediaStories(
    template: SumUpStoriesTemplate.Media,
    isRepeatable: Boolean,
    isTouchExplorationEnabled: Boolean,
    onActionButtonClick: () -> Unit = {},
    onDismissRequest: () -> Unit = {},
) {
    // Holds a still frame from the player that is drawn over the player view. It is set to null on
    // a video size change and before every seek, so a frame from one item does not stay on screen
    // over the next.
    var mediaImageBitmap by remember { mutableStateOf<ImageBitmap?>(null) }

    // Besides the navigation handlers, these callbacks are the only writers of mediaImageBitmap: a
    // new bitmap replaces the overlay image, and a video size change removes it.
    val playerState = rememberMediaPlayerState(
        repeat = isRepeatable,
        onNewImageBitmap = { mediaImageBitmap = it },
        onVideoSizeChanged = { mediaImageBitmap = null },
    )

    // Keyed on Unit, so this setup runs once while the composable stays in composition, and later
    // changes to template or isTouchExplorationEnabled are not sent to the player. The steps set
    // the playlist, prepare it, pass the touch exploration flag as the pause-at-end setting, and
    // only then request playback.
    LaunchedEffect(Unit) {
        playerState.setMediaItems(
            template.stories.map { it.mediaItem },
        )
        playerState.prepare()
        playerState.setPauseAtEndOfMediaItems(isTouchExplorationEnabled)
        playerState.setPlayWhenReady(true)
    }

    var story by remember { mutableStateOf<SumUpMediaStoryUiModel?>(null) }
    // The story follows the player's index. getOrNull returns null for an index outside the list,
    // for example index 3 with three stories, and a null story hides the bottom description.
    LaunchedEffect(playerState.currentItemIndex) {
        story = template.stories.getOrNull(playerState.currentItemIndex)
    }

    // The effect runs again only when the ended flag changes. The inner check makes sure that only
    // a change to true calls onDismissRequest, and not the first run where the flag is false.
    LaunchedEffect(playerState.isEnded()) {
        if (playerState.isEnded()) {
            onDismissRequest()
        }
    }

    SumUpStoriesContainer(
        onNextClick = {
            if (playerState.hasNextMediaItem()) {
                // The frame is cleared before seeking so the next item starts on the live player
                // view instead of the last frame of the previous one.
                mediaImageBitmap = null
                playerState.seekToNextMediaItem()
            } else {
                // On the last story a forward tap closes the overlay instead of wrapping to the
                // first.
                onDismissRequest()
            }
        },
        onPreviousClick = {
            if (playerState.hasPreviousMediaItem()) {
                mediaImageBitmap = null
                playerState.seekToPreviousMediaItem()
            } else {
                // On the first story a backward tap does not seek. It only calls play and leaves
                // the position where it is.
                playerState.play()
            }
        },
        onPauseClick = { playerState.pause() },
        onPlayClick = { playerState.play() },
        onDismissRequest = onDismissRequest,
        content = {
            if (!playerState.isError()) {
                // The player view is composed only while there is no error. The bitmap Image is
                // stacked after it with Crop scaling, so it covers the same full bounds.
                SumUpMediaPlayerView(
                    modifier = Modifier.fillMaxSize(),
                    playerState = playerState,
                )
                mediaImageBitmap?.let {
                    Image(
                        modifier = Modifier.fillMaxSize(),
                        bitmap = it,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        },
        overlay = {
            AnimatedVisibility(
                modifier = Modifier.align(Alignment.TopCenter),
                visible = playerState.isReady(),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                // Shown only while the player reports ready, with a fade in and out.
                SumUpMediaStoryTopBar(
                    model = template.headerUiModel,
                    theme = template.topBarTheme,
                    player = playerState,
                    labels = template.accessibilityLabels,
                    onCloseClick = onDismissRequest,
                )
            }

            AnimatedVisibility(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter),
                visible = story != null && (playerState.playingState() || playerState.isPaused()),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                // Visible only when a story is set and the player reports either playing or
                // paused.
                SumUpMediaStoryFloatingContent(
                    model = story!!.description,
                    theme = story!!.descriptionTheme,
                    onButtonClick = onActionButtonClick,
                )
            }

            AnimatedVisibility(
                visible = playerState.isLoadingState(),
                modifier = Modifier.align(Alignment.Center),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                // A centred loading indicator shown while the player reports its loading state.
                SumUpLoading()
            }

            if (isTouchExplorationEnabled) {
                // The arrow buttons exist only with touch exploration. Unlike the container taps,
                // they do nothing at either end of the list: there is no dismissal on the last
                // item and no play call on the first.
                AnimatedVisibility(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .padding(CircuitUi.Spaces.mega),
                    visible = playerState.isReady(),
                    enter = fadeIn(),
                    exit = fadeOut(),
                ) {
                    IconButton(
                        onClick = {
                            if (playerState.hasPreviousMediaItem()) {
                                mediaImageBitmap = null
                                playerState.seekToPreviousMediaItem()
                            }
                        },
                    ) {
                        // The label comes from the template's accessibility labels, so the icon
                        // button has a spoken description.
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                            contentDescription = template.accessibilityLabels.previousStoryLabel,
                        )
                    }
                }

                AnimatedVisibility(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(CircuitUi.Spaces.mega),
                    visible = playerState.isReady(),
                    enter = fadeIn(),
                    exit = fadeOut(),
                ) {
                    IconButton(
                        onClick = {
                            if (playerState.hasNextMediaItem()) {
                                mediaImageBitmap = null
                                playerState.seekToNextMediaItem()
                            }
                        },
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                            contentDescription = template.accessibilityLabels.nextStoryLabel,
                        )
                    }
                }
            }

            if (playerState.isError()) {
                // The error state is drawn over the whole overlay area, and retry goes to the
                // player. The content lambda checks the same error flag, so the player view is
                // composed again once the error clears.
                SumUpStoriesErrorState(
                    model = template.errorUiModel,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(CircuitUi.Spaces.giga),
                    onRetryClick = { playerState.retry() },
                )
            }
        },
    )
}

/**
 * Stacks the story timeline above the header on a vertical gradient that goes from a dark tint at
 * the top to transparent at the bottom. Both children read the player directly, so progress and
 * the play/pause icon follow playback.
 */
@Composable
private fun SumUpMediaStoryTopBar(
    model: SumUpStoriesHeaderUiModel,
    theme: SumUpStoryTopBarTheme,
    player: SumUpMediaPlayer,
    labels: SumUpStoriesAccessibilityLabels,
    modifier: Modifier = Modifier,
    onCloseClick: () -> Unit = {},
) {
    // The caller's modifier is added after the background through then, so any padding it brings
    // sits inside the gradient area.
    Column(
        modifier = Modifier
            .background(
                brush = Brush.verticalGradient(
                    0.0f to Color(0x52000000),
                    1.0f to Color.Transparent,
                ),
            )
            .then(modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Count, index, position and duration all come from the player. The duration is turned
        // into whole milliseconds, so a 5.5 second Duration becomes 5500.
        SumUpStoriesTimelineIndicator(
            modifier = Modifier
                .fillMaxWidth()
                .height(TIMELINE_INDICATOR_DEFAULT_HEIGHT),
            numberOfStories = player.mediaItemCount,
            playingStoryIndex = player.currentItemIndex,
            playingStoryTimestamp = player.currentPositionState(),
            playingStoryDuration = player.duration.inWholeMilliseconds,
            contentDescriptionProvider = labels.storiesTimelineContentDescriptionProvider,
            theme = theme.timelineIndicatorTheme,
        )

        // Play and pause act on the player directly, and isPlaying comes from playingState, so the
        // header icon stays in step with playback.
        SumUpStoriesHeader(
            model = model,
            modifier = Modifier.fillMaxWidth(),
            isPlaying = player.playingState(),
            theme = theme.headerTheme,
            labels = labels,
            onPauseClick = { player.pause() },
            onPlayClick = { player.play() },
            onCloseClick = onCloseClick,
        )
    }
}

@Composable
private fun SumUpMediaStoryFloatingContent(
    model: SumUpStoryDescriptionUiModel,
    theme: SumUpStoryDescriptionTheme,
    modifier: Modifier = Modifier,
    onButtonClick: () -> Unit = {},
) {
    // Order matters here: the caller's modifier comes first, then the gradient, then the padding.
    // Because the padding follows the background, the gradient also covers the padded space. The
    // gradient is transparent at the top and darkens at the quarter point and the bottom. The top
    // padding uses exa, while the other sides use giga.
    SumUpStoryDescription(
        modifier = modifier
            .background(
                brush = Brush.verticalGradient(
                    0.0f to Color.Transparent,
                    0.25f to Color(0xA3000000),
                    1.0f to Color(0xBF000000),
                ),
            )
            .padding(
                start = CircuitUi.Spaces.giga,
                top = CircuitUi.Spaces.exa,
                end = CircuitUi.Spaces.giga,
                bottom = CircuitUi.Spaces.giga,
            ),
        model = model,
        theme = theme,
        onButtonClick = onButtonClick,
    )
}
