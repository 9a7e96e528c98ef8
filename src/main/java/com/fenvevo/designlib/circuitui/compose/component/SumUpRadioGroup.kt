/*
 * Shows the view-based SumUpRadioGroup inside Compose. The factory creates the view once. Every
 * recomposition then calls setup with the current list, the divider flag and both callbacks, so
 * changes to any of them reach the existing view.
 */
package com.fenvevo.designlib.circuitui.compose.component

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.fenvevo.designlib.circuitui.components.SumUpRadioGroup
import com.fenvevo.designlib.circuitui.models.SumUpRadioItem

@Composable
fun SumUpRadioGroup(
    modifier: Modifier = Modifier,
    list: List<SumUpRadioItem> = emptyList(),
    hideLastDivider: Boolean = false,
    onRadioButtonClicked: ((SumUpRadioItem) -> Unit)? = null,
    onCheckedChange: (SumUpRadioItem) -> Unit
) {
    // Because setup runs inside update, it can be called many times on the same view.
    AndroidView(
        factory = { context -> SumUpRadioGroup(context) },
        modifier = modifier,
        update = { radioView ->
            radioView.setup(list, hideLastDivider, onRadioButtonClicked, onCheckedChange)
        }
    )
}

// Sample radio group with three items.
@Composable
private fun SimpleView() {
    // onRadioButtonClicked is left out here, so a null is passed to setup.
    SumUpRadioGroup(
        modifier = Modifier.fillMaxWidth(),
        list = listOf(
            SumUpRadioItem("Title 1", "Description 1", "Description", false),
            SumUpRadioItem("Title 2", "Description 2", "Description", false),
            SumUpRadioItem("Title 3", "Description 3", "Description", false)
        ),
        onCheckedChange = { }
    )
}
