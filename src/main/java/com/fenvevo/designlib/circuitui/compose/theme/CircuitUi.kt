package com.fenvevo.designlib.circuitui.compose.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The design tokens read by the components: the spacing scale (named with rising unit prefixes) and
 * the semantic colours, which come from the colour scheme that [OneDesignLanguageTheme] provides.
 */
object CircuitUi {

    object Spaces {
        val bit: Dp = 4.dp
        val byte: Dp = 8.dp
        val kilo: Dp = 12.dp
        val mega: Dp = 16.dp
        val giga: Dp = 24.dp
        val exa: Dp = 48.dp
    }

    object Colors {
        object Foregrounds {
            /** Accent foreground, e.g. the filled part of a progress bar. */
            val accent: Color
                @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.primary
        }

        object Backgrounds {
            /** Highlight background, e.g. the track of a progress bar. */
            val highlight: Color
                @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.surfaceVariant
        }
    }
}
