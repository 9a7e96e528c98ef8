/*
 * Wraps a view-based indeterminate status indicator so Compose screens can use it, and marks it
 * deprecated in favor of SumUpStatusDot. The composable builds the view once through AndroidView's
 * factory and sets its style in update, so a recomposition with a different style restyles the
 * same view instead of recreating it. A preview shows the Neutral and Success styles in two
 * labeled rows.
 */
package com.fenvevo.designlib.circuitui.compose.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.fenvevo.designlib.circuitui.components.SumUpIndeterminate
import com.fenvevo.designlib.circuitui.compose.theme.OneDesignLanguageTheme
import com.fenvevo.designlib.circuitui.models.SumUpIndeterminateStyle

/**
 * Renders a [SumUpIndeterminate] Compose UI using [AndroidView]. The [SumUpIndeterminate] can have
 * [SumUpIndeterminateStyle] styles.
 */
@Composable
@Deprecated(
    message = "Please replace the current component with `SumUpStatusDot`.",
    replaceWith = ReplaceWith(
        expression = "SumUpStatusDot(style = style, modifier = modifier)",
        imports = [
            "com.fenvevo.designlib.circuitui.components.status.dot.compose.SumUpStatusDot",
        ],
    ),
)
public fun SumUpIndeterminate(
    modifier: Modifier = Modifier,
    style: SumUpIndeterminateStyle = SumUpIndeterminateStyle.Neutral,
) {
    // The factory only creates the view. Style is assigned in update, which Compose runs after the
    // factory and again whenever the style argument changes, so the first frame already has the
    // requested style.
    AndroidView(
        modifier = modifier,
        factory = { context -> SumUpIndeterminate(context) },
        update = { statusIndeterminate ->
            statusIndeterminate.style = style
        },
    )
}

@Preview(widthDp = 150, heightDp = 50)
@Composable
private fun SumUpStatusIndeterminatePreview() {
    OneDesignLanguageTheme {
        // Arrangement.Center places the two rows in the middle of any spare vertical space in the
        // preview.
        Column(verticalArrangement = Arrangement.Center) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the label all the row width the indicator does not use, which
                // pushes the indicator to the row's end.
                Text(text = "Neutral/Indeterminate", modifier = Modifier.weight(1f))
                SumUpIndeterminate(
                    style = SumUpIndeterminateStyle.Neutral,
                    modifier = Modifier.padding(vertical = 16.dp),
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text = "Success/Indeterminate", modifier = Modifier.weight(1f))
                SumUpIndeterminate(
                    style = SumUpIndeterminateStyle.Success,
                    modifier = Modifier.padding(vertical = 16.dp),
                )
            }
        }
    }
}
