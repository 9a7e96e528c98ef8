/*
 * Renders one story's description as a column with byte spacing between its rows. It shows a large
 * bold title, then the optional text and the optional full-width button, each added only when its
 * model field is not null. The title and text take the theme's textColor; the button keeps its own
 * style.
 */
package com.fenvevo.designlib.circuitui.components.stories.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.fenvevo.designlib.circuitui.components.button.compose.SumUpButton
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoryDescriptionTheme
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoryDescriptionUiModel
import com.fenvevo.designlib.circuitui.components.text.compose.SumUpBodyText
import com.fenvevo.designlib.circuitui.compose.theme.CircuitUi
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextSize
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextWeight

/** A story's title and text, with a full-width call-to-action button when the model has one. */
@Composable
fun SumUpStoryDescription(
    model: SumUpStoryDescriptionUiModel,
    theme: SumUpStoryDescriptionTheme,
    modifier: Modifier = Modifier,
    onButtonClick: () -> Unit = {},
) {
    // The column's spacing falls only between children that are present, so a missing text or
    // button leaves no gap.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(CircuitUi.Spaces.byte)) {
        SumUpBodyText(
            text = model.title,
            color = theme.textColor,
            size = SumUpTextSize.Body.L,
            weight = SumUpTextWeight.Body.Bold,
        )
        model.text?.let { SumUpBodyText(text = it, color = theme.textColor) }
        // The button appears only when buttonText is set; onButtonClick defaults to a no-op, so a
        // model with button text but no handler shows a button that does nothing.
        model.buttonText?.let {
            SumUpButton(onClick = onButtonClick, modifier = Modifier.fillMaxWidth(), text = it)
        }
    }
}
