/*
 * Collects the header bar's action buttons through a scope and then shows them.
 * SumUpHeaderBarActionList builds an anonymous scope whose SumUpHeaderBarActionButton only appends
 * a composable lambda to a local list. Running the caller's plain, non-composable content lambda
 * on that scope fills the list. The buttons are then composed in call order, all sharing the
 * header bar's button colours.
 */
package com.fenvevo.designlib.circuitui.components.headerbar.compose.actions

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import com.fenvevo.designlib.circuitui.components.headerbar.compose.SumUpHeaderBarColors
import com.fenvevo.designlib.circuitui.components.headerbar.compose.SumUpHeaderBarIcon
import com.fenvevo.designlib.circuitui.components.headerbar.compose.SumUpHeaderBarScrollBehavior
import com.fenvevo.designlib.circuitui.components.headerbar.compose.button.SumUpHeaderBarIconButton

/** Receiver of the header bar's `actions`: each call adds one action button. */
interface SumUpHeaderBarActionListScope {
    /**
     * Not composable, so it can be called from the plain content lambda; the implementation in
     * SumUpHeaderBarActionList records the button instead of drawing it.
     */
    fun SumUpHeaderBarActionButton(
        icon: SumUpHeaderBarIcon.Action,
        contentDescription: String,
        onActionClick: () -> Unit,
        isEnabled: Boolean = true,
    )
}

/** Runs [content] and shows the action buttons it added, in order. */
@Composable
fun SumUpHeaderBarActionList(
    @Suppress("UNUSED_PARAMETER") scrollBehavior: SumUpHeaderBarScrollBehavior,
    headerBarColors: SumUpHeaderBarColors,
    content: SumUpHeaderBarActionListScope.() -> Unit,
) {
    // The list is new on every composition, so buttons from an earlier pass never pile up; two
    // identical calls still give two buttons.
    val buttons = mutableListOf<@Composable () -> Unit>()
    object : SumUpHeaderBarActionListScope {
        override fun SumUpHeaderBarActionButton(
            icon: SumUpHeaderBarIcon.Action,
            contentDescription: String,
            onActionClick: () -> Unit,
            isEnabled: Boolean,
        ) {
            // The icon resource is resolved only when this lambda is composed, inside the
            // composable context that vectorResource needs.
            buttons += {
                SumUpHeaderBarIconButton(
                    onClick = onActionClick,
                    icon = ImageVector.vectorResource(icon.iconResId),
                    contentDescription = contentDescription,
                    colors = headerBarColors.buttonColors,
                    enabled = isEnabled,
                )
            }
        }
    }.content()
    // The recorded lambdas are composed only after content has returned, which keeps the order of
    // the calls; with no calls nothing is shown.
    buttons.forEach { it() }
}
