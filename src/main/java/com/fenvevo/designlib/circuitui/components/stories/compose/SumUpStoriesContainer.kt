package com.fenvevo.designlib.circuitui.components.stories.compose

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

private val DISMISS_DRAG_DISTANCE = 96.dp

/**
 * The full-screen host of a stories overlay: [content] stacked on a black background and
 * [overlay] drawn above it. A tap on the right half goes to the next story and on the left half
 * to the previous one; pressing pauses and releasing plays again. Dragging down or going back
 * dismisses.
 */
@Composable
fun SumUpStoriesContainer(
    onNextClick: () -> Unit,
    onPreviousClick: () -> Unit,
    onPauseClick: () -> Unit,
    onPlayClick: () -> Unit,
    onDismissRequest: () -> Unit,
    content: @Composable () -> Unit,
    overlay: @Composable BoxScope.() -> Unit,
) {
    val next by rememberUpdatedState(onNextClick)
    val previous by rememberUpdatedState(onPreviousClick)
    val pause by rememberUpdatedState(onPauseClick)
    val play by rememberUpdatedState(onPlayClick)
    val dismiss by rememberUpdatedState(onDismissRequest)

    BackHandler(onBack = onDismissRequest)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(Unit) {
                detectTapGestures(
                    onPress = {
                        pause()
                        tryAwaitRelease()
                        play()
                    },
                    // A hold only pauses: with a long press handler, releasing it is not a tap.
                    onLongPress = {},
                    onTap = { offset -> if (offset.x < size.width / 2) previous() else next() },
                )
            }
            .pointerInput(Unit) {
                var dragged = 0f
                detectVerticalDragGestures(
                    onDragStart = { dragged = 0f },
                    onDragEnd = { if (dragged > DISMISS_DRAG_DISTANCE.toPx()) dismiss() },
                ) { _, dragAmount -> dragged += dragAmount }
            },
    ) {
        content()
        overlay()
    }
}
