/*
 * Draws the stories header row: a one-line title that takes all the free width, then a pause or
 * play button chosen by isPlaying, then a close button. All content is tinted with the theme's
 * contentColor. Each button's description comes from the accessibility labels. Every callback
 * defaults to doing nothing.
 */
package com.fenvevo.designlib.circuitui.components.stories.compose

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import com.fenvevo.designlib.circuitui.R
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoriesAccessibilityLabels
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoriesHeaderTheme
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoriesHeaderUiModel
import com.fenvevo.designlib.circuitui.components.text.compose.SumUpBodyText
import com.fenvevo.designlib.circuitui.compose.theme.CircuitUi
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextWeight

/** The title of the stories with a pause (or play, while paused) button and a close button. */
@Composable
fun SumUpStoriesHeader(
    model: SumUpStoriesHeaderUiModel,
    isPlaying: Boolean,
    theme: SumUpStoriesHeaderTheme,
    labels: SumUpStoriesAccessibilityLabels,
    modifier: Modifier = Modifier,
    onPauseClick: () -> Unit = {},
    onPlayClick: () -> Unit = {},
    onCloseClick: () -> Unit = {},
) {
    // Padding is added only at the start; the end of the row is left to the icon buttons.
    Row(
        modifier = modifier.padding(start = CircuitUi.Spaces.mega),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the title take the width left over after the buttons, and maxLines cuts
        // it to one line.
        SumUpBodyText(
            text = model.title,
            modifier = Modifier.weight(1f),
            color = theme.contentColor,
            weight = SumUpTextWeight.Body.Semibold,
            maxLines = 1,
        )
        // While playing, the button pauses, otherwise it plays; only one of the two is ever in the
        // row.
        if (isPlaying) {
            IconButton(onClick = onPauseClick) {
                // The pause icon is a drawable of this library, while play and close use the
                // material icon set.
                Icon(
                    painter = painterResource(R.drawable.sumup_ic_stories_pause_24),
                    contentDescription = labels.pauseLabel,
                    tint = theme.contentColor,
                )
            }
        } else {
            IconButton(onClick = onPlayClick) {
                // A null label leaves the icon with no description for accessibility services.
                Icon(imageVector = Icons.Filled.PlayArrow, contentDescription = labels.playLabel, tint = theme.contentColor)
            }
        }
        // The close button is shown in both playing states.
        IconButton(onClick = onCloseClick) {
            Icon(imageVector = Icons.Filled.Close, contentDescription = labels.closeLabel, tint = theme.contentColor)
        }
    }
}
