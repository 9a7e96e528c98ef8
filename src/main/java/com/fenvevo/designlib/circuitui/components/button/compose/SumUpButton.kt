package com.fenvevo.designlib.circuitui.components.button.compose

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.fenvevo.designlib.circuitui.components.button.SumUpButtonProminence
import com.fenvevo.designlib.circuitui.components.button.SumUpButtonSize
import com.fenvevo.designlib.circuitui.components.text.compose.SumUpBodyText
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextSize
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextWeight

/**
 * The design-library button: a label with an optional leading [icon] and trailing
 * [navigationIcon], filled, outlined or text only by [prominence], in the error colour when
 * [isDestructed]. While [loading], a progress indicator takes the place of the label.
 */
@Composable
fun SumUpButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    text: String? = null,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    loading: Boolean = false,
    isDestructed: Boolean = false,
    navigationIcon: ImageVector? = null,
    size: SumUpButtonSize = SumUpButtonSize.Medium,
    prominence: SumUpButtonProminence = SumUpButtonProminence.Primary,
) {
    val accent = if (isDestructed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
    val (height, textSize) = when (size) {
        SumUpButtonSize.Small -> 32.dp to SumUpTextSize.Body.S
        SumUpButtonSize.Medium -> 48.dp to SumUpTextSize.Body.M
        SumUpButtonSize.Large -> 56.dp to SumUpTextSize.Body.L
    }
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = height),
        enabled = enabled,
        colors = if (prominence == SumUpButtonProminence.Primary) {
            ButtonDefaults.buttonColors(containerColor = accent, contentColor = contentColorFor(accent))
        } else {
            ButtonDefaults.textButtonColors(contentColor = accent)
        },
        border = if (prominence == SumUpButtonProminence.Secondary) {
            BorderStroke(1.dp, if (enabled) accent else MaterialTheme.colorScheme.outline)
        } else {
            null
        },
    ) {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = LocalContentColor.current,
                strokeWidth = 2.dp,
            )
        } else {
            icon?.let { Icon(it, contentDescription = null, modifier = Modifier.size(20.dp)) }
            text?.let {
                SumUpBodyText(
                    text = it,
                    modifier = Modifier.padding(horizontal = 8.dp),
                    size = textSize,
                    weight = SumUpTextWeight.Body.Semibold,
                    maxLines = 1,
                )
            }
            navigationIcon?.let { Icon(it, contentDescription = null, modifier = Modifier.size(20.dp)) }
        }
    }
}
