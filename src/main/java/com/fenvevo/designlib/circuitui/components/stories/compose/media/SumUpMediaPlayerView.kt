package com.fenvevo.designlib.circuitui.components.stories.compose.media

import android.view.SurfaceView
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.util.UnstableApi

/**
 * The surface the player renders video into. Image items are not drawn here: their frames come
 * through rememberMediaPlayerState's onNewImageBitmap.
 */
@UnstableApi
@Composable
fun SumUpMediaPlayerView(
    modifier: Modifier = Modifier,
    playerState: SumUpMediaPlayer,
) {
    AndroidView(
        modifier = modifier,
        factory = { context -> SurfaceView(context).also { playerState.player.setVideoSurfaceView(it) } },
        onRelease = { playerState.player.clearVideoSurfaceView(it) },
    )
}
