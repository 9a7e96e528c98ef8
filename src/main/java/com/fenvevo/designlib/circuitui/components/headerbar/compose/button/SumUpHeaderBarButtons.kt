/*
 * Two header bar buttons that are both coloured from one IconButtonColors value. The icon button
 * hands those colours straight to the material3 IconButton. The text button copies only the
 * content and disabled-content colours into text button colours, and shows a fixed-size progress
 * indicator in its place while busy.
 */
package com.fenvevo.designlib.circuitui.components.headerbar.compose.button

import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonColors
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.fenvevo.designlib.circuitui.components.text.compose.SumUpBodyText
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextWeight

/** An icon button of the header bar (navigation icon or action). */
@Composable
fun SumUpHeaderBarIconButton(
    onClick: () -> Unit,
    icon: ImageVector,
    contentDescription: String,
    colors: IconButtonColors,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // With enabled false the button is drawn with the disabled colours of the given colours and
    // does not react to clicks.
    IconButton(onClick = onClick, modifier = modifier, enabled = enabled, colors = colors) {
        // The contentDescription is what accessibility services read for the icon.
        Icon(imageVector = icon, contentDescription = contentDescription)
    }
}

/** The trailing text button of the header bar; a progress indicator replaces it while [showProgressIndicator]. */
@Composable
fun SumUpHeaderBarTextButton(
    text: String,
    onClick: () -> Unit,
    colors: IconButtonColors,
    modifier: Modifier = Modifier,
    buttonEnabled: Boolean = true,
    showProgressIndicator: Boolean = false,
) {
    // While the indicator shows there is no button at all, so onClick cannot fire and
    // buttonEnabled has no effect.
    if (showProgressIndicator) {
        // The indicator is 24 dp with a 2 dp stroke, tinted with the content colour of the
        // buttons.
        CircularProgressIndicator(
            modifier = modifier.size(24.dp),
            color = colors.contentColor,
            strokeWidth = 2.dp,
        )
    } else {
        // Only contentColor and disabledContentColor carry over; the container colour keeps the
        // text button default.
        TextButton(
            onClick = onClick,
            modifier = modifier,
            enabled = buttonEnabled,
            colors = ButtonDefaults.textButtonColors(
                contentColor = colors.contentColor,
                disabledContentColor = colors.disabledContentColor,
            ),
        ) {
            SumUpBodyText(text = text, weight = SumUpTextWeight.Body.Semibold)
        }
    }
}
