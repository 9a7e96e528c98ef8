package com.fenvevo.designlib.circuitui.compose.component

import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.viewinterop.AndroidView
import com.fenvevo.designlib.circuitui.R
import com.fenvevo.designlib.circuitui.components.SumUpButtonBase
import com.fenvevo.designlib.circuitui.components.SumUpMultiInfoButton
import com.fenvevo.designlib.circuitui.models.SumUpButtonType

/**
 * Use Multi-info buttons to present a button with additional information at its end.
 */
@Composable
public fun SumUpMultiInfoButton(
    modifier: Modifier = Modifier,
    @DrawableRes icon: Int? = null,
    startText: CharSequence,
    endText: CharSequence? = null,
    type: SumUpButtonType = SumUpButtonType.PRIMARY,
    size: SumUpButtonBase.ButtonSize = SumUpButtonBase.ButtonSize.TERA,
    isEnabled: Boolean = true,
    onClick: (() -> Unit)? = null,
) {
    // Type, size, icon, texts, enabled state and click listener are applied again in update. If the
    // modifier has no semantics configuration, contentDescription stays null rather than falling
    // back to startText.
    AndroidView(
        factory = { context ->
            SumUpMultiInfoButton(context).apply {
                this.type = type
                this.size = size
                icon?.let {
                    this.id = it
                    this.setIcon(it)
                }
                // Use the test tag from the modifier as content description, falling back to the start text
                this.contentDescription =
                    modifier.findSemanticsConfiguration()
                        ?.getOrElse(SemanticsProperties.TestTag) { startText.toString() }
            }
        },
        modifier = modifier,
        update = { button ->
            button.type = type
            button.size = size
            icon?.let { button.setIcon(it) }
            button.startText = startText
            endText?.let { button.setEndText(it) }
            button.isEnabled = isEnabled
            onClick?.let { listener ->
                button.setOnClickListener {
                    // A new listener is set each time update runs with a non-null onClick. A null
                    // onClick, like a null endText, leaves the view's previous value in place.
                    listener()
                }
            }
        },
    )
}

@Preview(showBackground = true)
@Composable
private fun primaryTeraPreview() {
    SumUpMultiInfoButton(
        icon = R.drawable.sumup_ic_sumup_card_24,
        startText = "Charge",
        endText = "0.00 $",
    )
}

@Preview(showBackground = true)
@Composable
private fun secondaryTeraPreview() {
    SumUpMultiInfoButton(
        startText = "Charge",
        endText = "0.00 $",
        type = SumUpButtonType.SECONDARY,
    )
}

@Preview(showBackground = true)
@Composable
private fun primaryGigaPreview() {
    SumUpMultiInfoButton(
        startText = "Charge",
        endText = "0.00 $",
        size = SumUpButtonBase.ButtonSize.GIGA,
    )
}
