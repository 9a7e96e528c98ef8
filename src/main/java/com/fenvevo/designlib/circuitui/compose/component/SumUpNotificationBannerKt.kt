/*
 * Wraps the view-based SumUpNotificationBanner so Compose screens can show it. AndroidView builds
 * the banner once through the factory. The update block then pushes every parameter into the
 * banner on first composition, and again whenever state it reads changes. Optional composable
 * content is hosted in a ComposeView that is attached to the banner as a child.
 */
package com.fenvevo.designlib.circuitui.compose.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.viewinterop.AndroidView
import com.fenvevo.designlib.circuitui.components.SumUpNotificationBanner
import com.fenvevo.designlib.circuitui.components.tier.SumUpTierIndicatorSize
import com.fenvevo.designlib.circuitui.components.tier.SumUpTierIndicatorType
import com.fenvevo.designlib.circuitui.models.SumUpNotificationBannerStyle

/**
 * Every parameter is reapplied on each update, so leaving one at its default resets that banner
 * property rather than keeping an earlier value.
 */
@Composable
fun SumUpNotificationBanner(
    modifier: Modifier = Modifier,
    bannerStyle: SumUpNotificationBannerStyle = SumUpNotificationBannerStyle.System,
    title: CharSequence? = null,
    description: CharSequence? = null,
    imageResourceId: Int = 0,
    tierIndicatorType: SumUpTierIndicatorType? = null,
    tierIndicatorSize: SumUpTierIndicatorSize = SumUpTierIndicatorSize.S,
    dismissible: Boolean = false,
    buttonTitle: String? = null,
    buttonType: SumUpNotificationBanner.ButtonType = SumUpNotificationBanner.ButtonType.TERTIARY,
    onButtonClick: () -> Unit = {},
    onDismissClick: () -> Unit = {},
    view: (@Composable () -> Unit)? = null,
) {
    // The callbacks are wrapped in new lambdas on each update, so the banner always invokes the
    // latest onButtonClick and onDismissClick.
    AndroidView(
        factory = { SumUpNotificationBanner(it) },
        modifier = modifier,
        update = { banner ->
            banner.setBannerStyle(bannerStyle)
            banner.setDismissable(dismissible)
            banner.setTitle(title)
            banner.setDescription(description)
            banner.setImage(imageResourceId)
            banner.setTierIndicator(tierIndicatorType, tierIndicatorSize)
            banner.setButtonTitle(buttonTitle)
            banner.setButtonType(buttonType)
            banner.setButtonAction { onButtonClick() }
            banner.setDismissButtonAction { onDismissClick() }
            // Embed the optional composable content as a child view of the banner. One ComposeView
            // per banner keeps the content's state; each update sets its current content.
            // Composing it at once reads state that must not rerun this block.
            Snapshot.withoutReadObservation {
                // A null view detaches whatever content was set before, for example when a
                // recomposition switches view from a composable to null.
                if (view == null) {
                    banner.setView(null)
                } else {
                    // An existing ComposeView is reused. If the banner holds no view or some other
                    // kind of view, a new ComposeView is created and set.
                    val composeView = banner.getView() as? ComposeView ?: ComposeView(banner.context).also { banner.setView(it) }
                    // Replacing only the content keeps the same host view attached across updates.
                    composeView.setContent(view)
                }
            }
        },
    )
}
