/*
 * Embeds the view-based SumUp button widgets in Compose through AndroidView. The public composable
 * takes the image-button path when only an icon is given, and the text-button path in every other
 * case. On each path, a remembered factory builds the view and copies a content description from
 * the passed modifier, which it finds with the extension at the end of the file. The AndroidView
 * update step then pushes the remaining arguments onto that view. The preview functions render
 * combinations of type, size, enabled state, destructive state and icon through the public entry
 * point.
 */
package com.fenvevo.designlib.circuitui.compose.component

import android.content.Context
import android.view.View
import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsModifier
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.fenvevo.designlib.circuitui.R
import com.fenvevo.designlib.circuitui.components.SumUpButton
import com.fenvevo.designlib.circuitui.components.SumUpButtonBase.ButtonSize
import com.fenvevo.designlib.circuitui.components.SumUpImageButton
import com.fenvevo.designlib.circuitui.models.SumUpButtonType

/**
 * Button used to trigger certain actions.
 *
 * @param modifier [Modifier] to apply to the button.
 * @param text String to display as the button text.
 * @param icon Drawable resource id to display as the button icon.
 * @param iconGravity Gravity of the icon if a [text] and an [icon] are in the [SumUpButton].
 * @param type Type of button which affects the look of the button.
 * @param size Size of a button which affects the size of the text and the shape of the button.
 * @param isEnabled boolean used to indicate visually if the button is enabled or disabled and if
 * it can be pressed or not.
 * @param isDestructive boolean used to mark the button as having a destructive consequence.
 * @param onClick callback invoked when the button is clicked.
 */
@Composable
@Deprecated(
    message = "Please replace the current composable with a new `SumUpButton`.",
    replaceWith = ReplaceWith("com.fenvevo.designlib.circuitui.components.button.compose.SumUpButton()"),
)
public fun SumUpButton(
    modifier: Modifier = Modifier,
    text: CharSequence? = null,
    icon: Int? = null,
    iconGravity: Int? = null,
    type: SumUpButtonType = SumUpButtonType.PRIMARY,
    size: ButtonSize = ButtonSize.GIGA,
    isEnabled: Boolean = true,
    isDestructive: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    // An icon without text is rendered as an image button
    if (icon != null && text == null) {
        ImageButton(
            modifier = modifier,
            icon = icon,
            type = type,
            size = size,
            isEnabled = isEnabled,
            isDestructive = isDestructive,
            onClick = onClick,
        )
    } else {
        // Text alone, text with an icon, and neither text nor icon all reach this path; with
        // neither, no text or icon is set on the view.
        Button(
            modifier = modifier,
            text = text,
            icon = icon,
            iconGravity = iconGravity,
            type = type,
            size = size,
            isEnabled = isEnabled,
            isDestructive = isDestructive,
            onClick = onClick,
        )
    }
}

@Composable
private fun Button(
    modifier: Modifier = Modifier,
    text: CharSequence?,
    icon: Int?,
    iconGravity: Int?,
    type: SumUpButtonType,
    size: ButtonSize,
    isEnabled: Boolean,
    isDestructive: Boolean,
    onClick: (() -> Unit)?,
) {
    // The factory is remembered on icon and modifier, the only inputs it reads, so its lambda
    // identity stays stable across recompositions while those two are unchanged.
    val factory = remember(icon, modifier) {
        { context: Context ->
            SumUpButton(context).also { button ->
                icon?.let { button.id = it }
                // Looks for the first modifier element implementing SemanticsModifier, reads its
                // ContentDescription list and keeps only the first entry; the result is null when
                // there is no such element or it holds no description.
                val description = modifier
                    .findSemanticsConfiguration()
                    ?.getOrNull(SemanticsProperties.ContentDescription)
                    ?.firstOrNull()
                // A null result is assigned as well, so the view ends up with no description
                // rather than one from elsewhere.
                button.contentDescription = description
            }
        }
    }

    // The trailing lambda is the update step, applied to the created view after the factory and
    // again on recomposition.
    AndroidView(
        factory = factory,
        modifier = modifier,
    ) {
        // A null text leaves whatever text the view already has, since nothing is assigned in that
        // case.
        text?.let { value -> it.text = value }
        // The drawable is resolved from the view's own context on every update, using the same
        // resource id that the factory stored as the view id.
        icon?.let { drawable -> it.icon = ContextCompat.getDrawable(it.context, drawable) }
        // Falls back to gravity 2 when none is given
        it.iconGravity = iconGravity ?: 2
        // Enabled, type, size and destructive flags are reassigned on every update, so the view
        // always matches the latest arguments.
        it.isEnabled = isEnabled
        it.type = type
        it.size = size
        it.isDestructive = isDestructive
        // Each update installs a fresh listener wrapping the lambda; a null onClick removes the
        // listener an earlier onClick installed.
        it.setOnClickListener(onClick?.let { listener -> View.OnClickListener { listener.invoke() } })
    }
}

@Composable
private fun ImageButton(
    modifier: Modifier,
    @DrawableRes icon: Int,
    type: SumUpButtonType,
    size: ButtonSize,
    isEnabled: Boolean,
    isDestructive: Boolean,
    onClick: (() -> Unit)?,
) {
    // A new factory does not recreate the view, so size is applied again in update below.
    val factory = remember(size, icon, modifier) {
        { context: Context ->
            SumUpImageButton(context).also { button ->
                button.size = size
                // The drawable resource id doubles as the view id, as on the text path.
                button.id = icon
                val description = modifier
                    .findSemanticsConfiguration()
                    ?.getOrNull(SemanticsProperties.ContentDescription)
                    ?.firstOrNull()
                button.contentDescription = description
            }
        }
    }
    // The update lambda captures icon, enabled state, type, size, destructive flag and onClick, and is
    // remembered on exactly those, so a change to any of them yields a lambda holding the new
    // values.
    val update: (SumUpImageButton) -> Unit = remember(icon, isEnabled, type, size, isDestructive, onClick) {
        { button: SumUpImageButton ->
            button.setImageResource(icon)
            button.size = size
            button.isEnabled = isEnabled
            button.type = type
            button.isDestructive = isDestructive
            // As on the text path, a null onClick removes the listener.
            button.setOnClickListener(onClick?.let { listener -> View.OnClickListener { listener.invoke() } })
        }
    }
    // Passing the remembered update, instead of an inline block, keeps the same lambda instance
    // between recompositions with unchanged inputs.
    AndroidView(factory = factory, modifier = modifier, update = update)
}

@Composable
@Preview
private fun primaryGigaPreview() {
    // With only text, the defaults give the primary type, GIGA size, enabled and non-destructive.
    SumUpButton(text = "Button")
}

@Composable
@Preview
private fun primaryGigaIconPreview() {
    // Text plus an icon takes the text-button path, with no gravity given, so the fallback gravity
    // applies.
    SumUpButton(text = "Button", icon = R.drawable.sumup_ic_sumup_card_24)
}

@Composable
@Preview
private fun primaryGigaIconAlignTextStartPreview() {
    // Passes the same gravity value the text path uses when none is given, so it renders like the
    // icon preview above.
    SumUpButton(
        text = "Button",
        icon = R.drawable.sumup_ic_sumup_card_24,
        iconGravity = 2,
    )
}

@Composable
@Preview
private fun primaryKiloPreview() {
    SumUpButton(text = "Button", size = ButtonSize.KILO)
}

@Composable
@Preview
private fun primaryGigaDisabledPreview() {
    // Disabled is set through the view's isEnabled on each update.
    SumUpButton(text = "Button", isEnabled = false)
}

@Composable
@Preview
private fun primaryGigaDestructivePreview() {
    SumUpButton(text = "Button", isDestructive = true)
}

@Composable
@Preview
private fun secondaryGigaPreview() {
    SumUpButton(text = "Button", type = SumUpButtonType.SECONDARY)
}

@Composable
@Preview
private fun secondaryGigaIconPreview() {
    SumUpButton(
        text = "Button",
        icon = R.drawable.sumup_ic_sumup_card_24,
        type = SumUpButtonType.SECONDARY,
    )
}

@Composable
@Preview
private fun secondaryKiloPreview() {
    SumUpButton(text = "Button", type = SumUpButtonType.SECONDARY, size = ButtonSize.KILO)
}

@Composable
@Preview
private fun secondaryGigaDisabledPreview() {
    SumUpButton(text = "Button", type = SumUpButtonType.SECONDARY, isEnabled = false)
}

@Composable
@Preview
private fun secondaryGigaDestructivePreview() {
    SumUpButton(text = "Button", type = SumUpButtonType.SECONDARY, isDestructive = true)
}

@Composable
@Preview
private fun tertiaryGigaPreview() {
    SumUpButton(text = "Button", type = SumUpButtonType.TERTIARY)
}

@Composable
@Preview
private fun tertiaryGigaIconPreview() {
    SumUpButton(
        text = "Button",
        icon = R.drawable.sumup_ic_sumup_card_24,
        type = SumUpButtonType.TERTIARY,
    )
}

@Composable
@Preview
private fun tertiaryKiloPreview() {
    SumUpButton(text = "Button", type = SumUpButtonType.TERTIARY, size = ButtonSize.KILO)
}

@Composable
@Preview
private fun tertiaryGigaDisabledPreview() {
    SumUpButton(text = "Button", type = SumUpButtonType.TERTIARY, isEnabled = false)
}

@Composable
@Preview
private fun tertiaryGigaDestructivePreview() {
    SumUpButton(text = "Button", type = SumUpButtonType.TERTIARY, isDestructive = true)
}

@Composable
@Preview
private fun primaryGigaIconOnlyPreview() {
    // An icon with no text routes to the image-button path.
    SumUpButton(icon = R.drawable.sumup_ic_sumup_card_24)
}

@Composable
@Preview
private fun primaryTeraPreview() {
    SumUpButton(text = "Button", size = ButtonSize.TERA)
}

@Composable
@Preview
private fun primaryTeraDisabledPreview() {
    SumUpButton(text = "Button", size = ButtonSize.TERA, isEnabled = false)
}

@Composable
@Preview
private fun primaryTeraIconOnlyPreview() {
    // On the image-button path, TERA size is set in the factory and again in update.
    SumUpButton(icon = R.drawable.sumup_ic_sumup_card_24, size = ButtonSize.TERA)
}

@Composable
@Preview
private fun secondaryTeraIconPreview() {
    // Combines every styling argument on the text path: text, icon, secondary type and TERA size.
    SumUpButton(
        text = "Button",
        icon = R.drawable.sumup_ic_sumup_card_24,
        type = SumUpButtonType.SECONDARY,
        size = ButtonSize.TERA,
    )
}

/** Returns the configuration of the first [SemanticsModifier] in this modifier chain, if any. */
public fun Modifier.findSemanticsConfiguration(): SemanticsConfiguration? = foldIn(null) { acc, next ->
    acc ?: (next as? SemanticsModifier)?.semanticsConfiguration
}
