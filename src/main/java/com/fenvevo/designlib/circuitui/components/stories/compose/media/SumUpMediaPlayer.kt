/*
 * Ties a media3 ExoPlayer to a composition and exposes its state as Compose state.
 * rememberMediaPlayerState builds the player once, keeps its repeat mode in step with the repeat
 * argument after each recomposition, routes video size changes and decoded image frames to the
 * latest callbacks, and releases the player when it leaves composition. SumUpMediaPlayer copies
 * the player's fields into snapshot state after every batch of events, so composables reading its
 * getters recompose. The position is not copied that way; it is polled while the player plays.
 */
package com.fenvevo.designlib.circuitui.components.stories.compose.media

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.image.ImageOutput
import kotlinx.coroutines.delay
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * A 50 ms interval gives up to 20 position reads a second while playing.
 */
private const val POSITION_POLL_INTERVAL_MS = 50L

/**
 * Creates an ExoPlayer for the stories and remembers it while in composition; it is released when
 * it leaves. Image items hand their decoded frames to [onNewImageBitmap], video items report their
 * size to [onVideoSizeChanged]. With [repeat] the whole list plays again after the last item.
 */
@UnstableApi
@Composable
fun rememberMediaPlayerState(
    repeat: Boolean,
    onNewImageBitmap: (ImageBitmap) -> Unit,
    onVideoSizeChanged: (VideoSize) -> Unit,
): SumUpMediaPlayer {
    val context = LocalContext.current
    // rememberUpdatedState lets the long-lived listeners below call the newest callbacks without
    // being registered again when the caller passes new lambdas.
    val currentOnNewImageBitmap by rememberUpdatedState(onNewImageBitmap)
    val currentOnVideoSizeChanged by rememberUpdatedState(onVideoSizeChanged)
    // The player is built once; recomposition with another context does not rebuild it.
    val playerState = remember { SumUpMediaPlayer(ExoPlayer.Builder(context).build()) }
    // SideEffect runs after every successful composition, so a changed repeat flag reaches the
    // existing player.
    SideEffect {
        playerState.player.repeatMode = if (repeat) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
    }

    // Keyed on the remembered player, so the listener and image output are set up once and torn
    // down just before release.
    DisposableEffect(playerState) {
        val listener = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) = currentOnVideoSizeChanged(videoSize)
        }
        playerState.player.addListener(listener)
        // Image items are delivered here as bitmaps rather than drawn on the video surface.
        playerState.player.setImageOutput(
            object : ImageOutput {
                override fun onImageAvailable(presentationTimeUs: Long, bitmap: Bitmap) =
                    currentOnNewImageBitmap(bitmap.asImageBitmap())

                // The image renderer needs nothing cleaned up when it is disabled.
                override fun onDisabled() = Unit
            },
        )
        // The listener is removed first, then the player is released; a released player cannot be
        // used again, so this state object is finished once disposed.
        onDispose {
            playerState.player.removeListener(listener)
            playerState.player.release()
        }
    }
    return playerState
}

/**
 * Wraps a media3 [ExoPlayer] and mirrors its playback state into Compose state, so the stories UI
 * recomposes on every player event.
 */
@UnstableApi
class SumUpMediaPlayer internal constructor(internal val player: ExoPlayer) {

    /**
     * Initial values are read from the player, so the state is correct before the first event
     * arrives.
     */
    private var playbackState by mutableIntStateOf(player.playbackState)
    private var isPlaying by mutableStateOf(player.isPlaying)
    private var willPlayWhenReady by mutableStateOf(player.playWhenReady)
    private var playerError by mutableStateOf<PlaybackException?>(player.playerError)

    var currentItemIndex by mutableIntStateOf(player.currentMediaItemIndex)
        private set

    var mediaItemCount by mutableIntStateOf(player.mediaItemCount)
        private set

    /** The current item's duration; zero while it is not known. */
    var duration by mutableStateOf(Duration.ZERO)
        private set

    init {
        player.addListener(
            object : Player.Listener {
                // onEvents runs once per batch of player changes, so all fields are refreshed
                // together instead of one callback at a time.
                override fun onEvents(player: Player, events: Player.Events) {
                    playbackState = player.playbackState
                    isPlaying = player.isPlaying
                    willPlayWhenReady = player.playWhenReady
                    playerError = player.playerError
                    currentItemIndex = player.currentMediaItemIndex
                    mediaItemCount = player.mediaItemCount
                    // C.TIME_UNSET becomes zero. For example, a 5000 ms item gives a duration of 5
                    // seconds, while an item whose length is not yet known gives Duration.ZERO.
                    duration = player.duration.takeIf { it != C.TIME_UNSET }?.milliseconds ?: Duration.ZERO
                }
            },
        )
    }

    /**
     * Replaces the player's playlist; the player loads nothing until prepare is called.
     */
    fun setMediaItems(mediaItems: List<MediaItem>) = player.setMediaItems(mediaItems)

    fun prepare() = player.prepare()

    /**
     * When true, the player pauses at the end of each item instead of moving on.
     */
    fun setPauseAtEndOfMediaItems(pauseAtEndOfMediaItems: Boolean) {
        player.pauseAtEndOfMediaItems = pauseAtEndOfMediaItems
    }

    fun setPlayWhenReady(playWhenReady: Boolean) {
        player.playWhenReady = playWhenReady
    }

    /**
     * play and pause only change what the player is asked to do; the mirrored fields follow on the
     * next onEvents.
     */
    fun play() = player.play()

    fun pause() = player.pause()

    /**
     * With REPEAT_MODE_ALL, the last item still has a next item, the first.
     */
    fun hasNextMediaItem(): Boolean = player.hasNextMediaItem()

    fun seekToNextMediaItem() = player.seekToNextMediaItem()

    fun hasPreviousMediaItem(): Boolean = player.hasPreviousMediaItem()

    fun seekToPreviousMediaItem() = player.seekToPreviousMediaItem()

    /** Prepares the player again after an error, from where it stopped. */
    fun retry() = player.prepare()

    /**
     * These checks read the mirrored snapshot state, so a composable calling them recomposes when
     * the player changes.
     */
    fun isEnded(): Boolean = playbackState == Player.STATE_ENDED

    fun isReady(): Boolean = playbackState == Player.STATE_READY

    fun isLoadingState(): Boolean = playbackState == Player.STATE_BUFFERING

    fun isError(): Boolean = playerError != null

    fun playingState(): Boolean = isPlaying

    /**
     * Paused means ready but not set to play; buffering or ended never counts as paused.
     */
    fun isPaused(): Boolean = isReady() && !willPlayWhenReady

    /** The playback position in milliseconds, polled while the player plays. */
    @Composable
    fun currentPositionState(): Long {
        // produceState restarts when isPlaying or currentItemIndex changes, so a new item or a
        // pause gets a fresh read at once.
        val position by produceState(player.currentPosition, isPlaying, currentItemIndex) {
            value = player.currentPosition
            // When playing stops, the key change cancels this loop and the restarted producer
            // reads the position once and ends.
            while (isPlaying) {
                delay(POSITION_POLL_INTERVAL_MS)
                value = player.currentPosition
            }
        }
        return position
    }
}
