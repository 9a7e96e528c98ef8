/*
 * Lays out the stories error state as a centred column: a bold white title, an optional white body
 * text and a retry button. The three are spaced evenly and grouped in the vertical middle of
 * whatever space the modifier gives.
 */
package com.fenvevo.designlib.circuitui.components.stories.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import com.fenvevo.designlib.circuitui.components.button.compose.SumUpButton
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoriesErrorUiModel
import com.fenvevo.designlib.circuitui.components.text.compose.SumUpBodyText
import com.fenvevo.designlib.circuitui.compose.theme.CircuitUi
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextWeight

/** Shown in place of a story that failed to play: the error's title and text and a retry button. */
@Composable
fun SumUpStoriesErrorState(
    model: SumUpStoriesErrorUiModel,
    modifier: Modifier = Modifier,
    onRetryClick: () -> Unit = {},
) {
    // spacedBy with CenterVertically puts mega spacing between the children and centres them as
    // one group when the column is taller than its content.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(CircuitUi.Spaces.mega, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SumUpBodyText(text = model.title, color = Color.White, weight = SumUpTextWeight.Body.Bold, textAlign = TextAlign.Center)
        // A null text adds no child, so the spacing then runs straight from the title to the
        // button.
        model.text?.let { SumUpBodyText(text = it, color = Color.White, textAlign = TextAlign.Center) }
        // onRetryClick defaults to doing nothing, so the button still shows when no handler is
        // passed.
        SumUpButton(onClick = onRetryClick, text = model.retryButtonText)
    }
}
