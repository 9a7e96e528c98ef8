package com.fenvevo.designlib.circuitui.components.stories.compose.media

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Shown over the dark stories background while the player buffers. */
@Composable
fun SumUpLoading() {
    CircularProgressIndicator(color = Color.White)
}
