/*
 * Builds a save-style dialog header bar on top of SumUpHeaderBarTwoRowLayout. The top row holds a
 * navigation icon (or a gap), a compact title and a "Save" text button, while the bottom row
 * repeats the title at a larger size. The caller's scroll behavior, insets and colors pass
 * straight to the layout, which supplies the per-row title styling back to both row lambdas. A
 * deprecated overload without the icon enabled and visible flags forwards to the full one with
 * both set to true. Two previews render the bar once with the pinned default scroll behavior and
 * once with a static single-row state.
 */
package com.fenvevo.designlib.circuitui.components.headerbar.compose

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.tooling.preview.Preview
import com.fenvevo.designlib.circuitui.R
import com.fenvevo.designlib.circuitui.components.headerbar.compose.button.SumUpHeaderBarIconButton
import com.fenvevo.designlib.circuitui.components.headerbar.compose.button.SumUpHeaderBarTextButton
import com.fenvevo.designlib.circuitui.compose.theme.CircuitUi
import com.fenvevo.designlib.circuitui.compose.theme.OneDesignLanguageTheme
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextSize

/**
 * Header bar intended to be used by dialog composables.
 * Displays a [title] and [navigationIcon]. It has a "Save" button in the trailing position.
 */
@Composable
fun SumUpDialogHeaderBar(
  title: String,
  saveEnabled: Boolean,
  onSaveButtonClick: () -> Unit,
  navigationIcon: SumUpHeaderBarIcon.Navigation,
  onNavigationIconClick: () -> Unit,
  scrollBehavior: SumUpHeaderBarScrollBehavior,
  modifier: Modifier = Modifier,
  navigationIconEnabled: Boolean = true,
  navigationIconVisible: Boolean = true,
  navigationIconTestTag: String? = null,
  showSaveButtonProgressIndicator: Boolean = false,
  windowInsets: WindowInsets = SumUpHeaderBarDefaults.windowInsets,
  headerBarColors: SumUpHeaderBarColors = SumUpHeaderBarDefaults.headerBarColors()
) {
  // The title is passed to both rows, and the layout hands each row its own color, alpha and
  // hit-test flag, so both rows draw the same text in the styling the layout chooses for that row.
  SumUpHeaderBarTwoRowLayout(
    topRowContent = { topRowTitleColor, topRowTitleAlpha, topRowTitleVisibleInHitTest ->

      if (navigationIconVisible) {
        // The icon is looked up from the navigation type's resource id, and its content
        // description comes from the same type, so the icon and its accessibility label always
        // match whichever navigation variant is passed in.
        SumUpHeaderBarIconButton(
          onClick = onNavigationIconClick,
          icon = ImageVector.vectorResource(navigationIcon.iconResId),
          contentDescription = navigationIcon.contentDescription(),
          enabled = navigationIconEnabled,
          modifier = Modifier.padding(horizontal = CircuitUi.Spaces.byte).semantics {
            // The semantics block only sets a test tag when one is given, so a null
            // navigationIconTestTag leaves the button without any tag instead of an empty one.
            navigationIconTestTag?.let { testTag = it }
          },
          colors = headerBarColors.buttonColors
        )
      } else {
        // When the icon is hidden, a mega-wide gap takes its leading slot, so the top-row title
        // still starts inset from the edge rather than flush against it.
        Spacer(modifier = Modifier.width(CircuitUi.Spaces.mega))
      }

      SumUpHeaderBarTopRowTitle(
        title = title,
        titleColor = topRowTitleColor,
        titleAlpha = topRowTitleAlpha,
        titleTextStyle = SumUpTextSize.Headline.S,
        isVisibleInHitTest = topRowTitleVisibleInHitTest
      )

      val trailingContentPaddingHorizontal = if (showSaveButtonProgressIndicator) {
        // The Save button's horizontal padding depends on the progress flag: byte on each side
        // while the indicator shows, and mega on each side otherwise.
        CircuitUi.Spaces.byte
      } else {
        CircuitUi.Spaces.mega
      }

      SumUpHeaderBarTextButton(
        text = stringResource(id = R.string.circuit_navigationHeader_saveButton_title),
        onClick = onSaveButtonClick,
        modifier = Modifier.padding(horizontal = trailingContentPaddingHorizontal),
        buttonEnabled = saveEnabled,
        showProgressIndicator = showSaveButtonProgressIndicator,
        colors = headerBarColors.buttonColors
      )
    },
    bottomRowContent = { bottomRowTitleColor, bottomRowTitleAlpha, bottomRowTitleVisibleInHitTest ->
      SumUpHeaderBarBottomRowTitle(
        title = title,
        titleColor = bottomRowTitleColor,
        titleAlpha = bottomRowTitleAlpha,
        bottomRowAreaTextAlignment = SumUpHeaderBarDefaults.headerBarTitleTextAlignment,
        isVisibleInHitTest = bottomRowTitleVisibleInHitTest
      )
    },
    bottomRowMaximumHeight = SumUpHeaderBarDefaults.bottomRowTitleMaximumHeight,
    scrollBehavior = scrollBehavior,
    modifier = modifier,
    windowInsets = windowInsets,
    headerBarColors = headerBarColors
  )
}

/**
 * Kept so existing callers compile; it lacks navigationIconEnabled and navigationIconVisible, so
 * through this entry point the navigation icon is always shown and always enabled. ReplaceWith
 * lets the IDE rewrite a call into the full overload with those two flags spelled out.
 */
@Deprecated(
  message = "A temporarily added header bar composable function intended " +
    "to ensure compatibility with the KMP project.",
  replaceWith = ReplaceWith(
    """SumUpDialogHeaderBar(
    title = title,
    saveEnabled = saveEnabled,
    onSaveButtonClick = onSaveButtonClick,
    navigationIcon = navigationIcon,
    navigationIconEnabled = true,
    navigationIconVisible = true,
    navigationIconTestTag = navigationIconTestTag,
    onNavigationIconClick = onNavigationIconClick,
    scrollBehavior = scrollBehavior,
    modifier = modifier,
    showSaveButtonProgressIndicator = showSaveButtonProgressIndicator,
    windowInsets = windowInsets,
    headerBarColors = headerBarColors
)"""
  )
)
@Composable
fun SumUpDialogHeaderBar(
  title: String,
  saveEnabled: Boolean,
  onSaveButtonClick: () -> Unit,
  navigationIcon: SumUpHeaderBarIcon.Navigation,
  onNavigationIconClick: () -> Unit,
  scrollBehavior: SumUpHeaderBarScrollBehavior,
  modifier: Modifier = Modifier,
  navigationIconTestTag: String? = null,
  showSaveButtonProgressIndicator: Boolean = false,
  windowInsets: WindowInsets = SumUpHeaderBarDefaults.windowInsets,
  headerBarColors: SumUpHeaderBarColors = SumUpHeaderBarDefaults.headerBarColors()
) {
  // Passing navigationIconEnabled and navigationIconVisible by name makes this call resolve to the
  // full overload, since this one declares neither parameter, so it does not call itself
  // recursively.
  SumUpDialogHeaderBar(
    title = title,
    saveEnabled = saveEnabled,
    onSaveButtonClick = onSaveButtonClick,
    navigationIcon = navigationIcon,
    navigationIconEnabled = true,
    navigationIconVisible = true,
    navigationIconTestTag = navigationIconTestTag,
    onNavigationIconClick = onNavigationIconClick,
    scrollBehavior = scrollBehavior,
    modifier = modifier,
    showSaveButtonProgressIndicator = showSaveButtonProgressIndicator,
    windowInsets = windowInsets,
    headerBarColors = headerBarColors
  )
}

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class) // pinnedHeaderBarScrollBehavior takes a TopAppBarState
@Preview(name = "SumUpDialogHeaderBarExpanded")
@Composable
private fun SumUpDialogHeaderBarExpandedPreview() {
  // Only the required arguments are passed, so the preview also shows the default window insets
  // and header bar colors.
  OneDesignLanguageTheme {
    // The Close variant's own testTag is reused as the icon's test tag, so the tagged node matches
    // that variant's identifier.
    val navigationIcon = SumUpHeaderBarIcon.Navigation.Close
    SumUpDialogHeaderBar(
      title = "Dialog",
      saveEnabled = true,
      onSaveButtonClick = { },
      navigationIcon = navigationIcon,
      navigationIconTestTag = navigationIcon.testTag,
      onNavigationIconClick = { },
      scrollBehavior = SumUpHeaderBarDefaults.pinnedHeaderBarScrollBehavior()
    )
  }
}

/**
 * Shows the collapsed look by swapping in a scroll behavior whose state is a
 * StaticSingleRowHeaderBarState instead of one driven by scrolling.
 */
@Preview(name = "SumUpDialogHeaderBarCollapsed")
@Composable
private fun SumUpDialogHeaderBarCollapsedPreview() {
  OneDesignLanguageTheme {
    val navigationIcon = SumUpHeaderBarIcon.Navigation.Close

    // remember keeps the same behavior object across recompositions of the preview, while its
    // state getter builds a new StaticSingleRowHeaderBarState on each read.
    val scrollBehavior = remember {
      object : SumUpHeaderBarScrollBehavior {
        override val state: SumUpHeaderBarState
          get() = StaticSingleRowHeaderBarState()
      }
    }

    // Apart from the scroll behavior, the arguments are the same as in the expanded preview, so
    // any visual difference between the two previews comes from the header bar state alone.
    SumUpDialogHeaderBar(
      title = "Dialog",
      saveEnabled = true,
      onSaveButtonClick = { },
      navigationIcon = navigationIcon,
      navigationIconTestTag = navigationIcon.testTag,
      onNavigationIconClick = { },
      scrollBehavior = scrollBehavior
    )
  }
}
