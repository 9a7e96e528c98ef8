package com.fenvevo.designlib.circuitui.components.headerbar.compose

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButtonColors
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBarState
import androidx.compose.material3.rememberTopAppBarState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Colours of the header bar: its background, its titles and both kinds of header button. */
class SumUpHeaderBarColors(
    val containerColor: Color,
    val titleColor: Color,
    val buttonColors: IconButtonColors,
)

object SumUpHeaderBarDefaults {

    val windowInsets: WindowInsets
        @OptIn(ExperimentalMaterial3Api::class)
        @Composable
        get() = TopAppBarDefaults.windowInsets

    @Composable
    fun headerBarColors(): SumUpHeaderBarColors = SumUpHeaderBarColors(
        containerColor = MaterialTheme.colorScheme.surface,
        titleColor = MaterialTheme.colorScheme.onSurface,
        buttonColors = IconButtonDefaults.iconButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
    )

    val headerBarTitleTextAlignment: TextAlign = TextAlign.Start

    val bottomRowTitleMaximumHeight = 56.dp

    val selfContainedFlowProgressIndicatorWidth = 128.dp
    val selfContainedFlowProgressIndicatorHeight = 4.dp
    val selfContainedFlowProgressIndicatorGap = 4.dp

    /** A scroll behaviour that follows [state]'s collapsed fraction. */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun pinnedHeaderBarScrollBehavior(
        state: TopAppBarState = rememberTopAppBarState(),
    ): SumUpHeaderBarScrollBehavior = remember(state) {
        object : SumUpHeaderBarScrollBehavior {
            override val state = object : SumUpHeaderBarState {
                override val collapsedFraction get() = state.collapsedFraction
            }
        }
    }
}
