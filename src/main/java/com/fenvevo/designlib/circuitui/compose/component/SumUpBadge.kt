/*
 * Wraps the Android SumUpBadge view for Compose. The factory constructs the view from the context,
 * and update copies text and style onto it on each recomposition. A preview renders one neutral
 * badge.
 */
package com.fenvevo.designlib.circuitui.compose.component

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.viewinterop.AndroidView
import com.fenvevo.designlib.circuitui.components.SumUpBadge
import com.fenvevo.designlib.circuitui.compose.theme.OneDesignLanguageTheme
import com.fenvevo.designlib.circuitui.models.SumUpBadgeStyle

/**
 * The suggested replacement converts text with toInt(), so it only fits numeric text; non-numeric
 * text such as "Neutral" would throw NumberFormatException, and style is left blank for the caller
 * to fill in.
 */
@Deprecated(
    message = "Please replace the current component with `SumUpStatusBadge` if the value is a " +
            "number, and with `SumUpStatusPill` if the value is text.",
    replaceWith = ReplaceWith(
        "SumUpStatusBadge(value = text.toInt(), modifier = modifier, " +
                "style = )",
        "com.fenvevo.designlib.circuitui.components.status.badge.compose.SumUpStatusBadge",
    ),
)
@Composable
public fun SumUpBadge(
    text: CharSequence,
    modifier: Modifier = Modifier,
    style: SumUpBadgeStyle = SumUpBadgeStyle.Neutral,
) {
    // The constructor reference matches the factory's (Context) -> view signature.
    AndroidView(
        modifier = modifier,
        factory = ::SumUpBadge,
        update = { statusBadge ->
            statusBadge.text = text
            statusBadge.style = style
        },
    )
}

/**
 * Renders this preview in both light and dark mode.
 */
@PreviewLightDark
@Composable
private fun SumUpBadgePreview() {
    OneDesignLanguageTheme {
        Column {
            SumUpBadge(text = "Neutral")
        }
    }
}
