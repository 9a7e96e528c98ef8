/*
 * Hosts the Android accordion view inside Compose, with a Compose panel nested in it. The factory
 * builds the view once with the panel as a child ComposeView. On recomposition, update pushes the
 * current title, label, icon, callback, divider flag and expanded state onto it.
 */
package com.fenvevo.designlib.circuitui.compose.component

import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.viewinterop.AndroidView
import com.fenvevo.designlib.circuitui.components.SumUpAccordion

/**
 * Accordion component which shows an Android View, [com.fenvevo.designlib.circuitui.components.SumUpAccordion],
 * for a Compose host.
 */
@Composable
public fun SumUpAccordion(
    title: String,
    modifier: Modifier = Modifier,
    label: String? = null,
    @DrawableRes leadingIcon: Int? = null,
    isExpanded: Boolean = false,
    showBottomDivider: Boolean = true,
    onStateChange: (Boolean) -> Unit = {},
    contentPanel: @Composable () -> Unit = {},
) {
    // The factory runs once per view instance, while update reruns whenever a parameter it reads
    // changes.
    AndroidView(
        modifier = modifier,
        factory = { context ->
            val panel = ComposeView(context).apply {
                // The panel's content is set only here, at creation, and update never sets it
                // again.
                setContent {
                    contentPanel()
                }
            }
            SumUpAccordion(context).apply {
                addView(panel)
                // These are the initial values; update reapplies both, calling expand() or
                // collapse() to match isExpanded.
                this.isExpanded = isExpanded
                this.showBottomDivider = showBottomDivider
            }
        },
        update = { view ->
            view.header.title.text = title
            if (label != null) {
                // A null label leaves the label the view already holds, so switching back to null
                // does not clear it; leadingIcon below behaves the same.
                view.label = label
            }
            if (leadingIcon != null) {
                view.leadingIcon = leadingIcon
            }
            view.onStateChange = onStateChange
            view.showBottomDivider = showBottomDivider
            if (isExpanded) {
                view.expand()
            } else {
                view.collapse()
            }
        },
    )
}
