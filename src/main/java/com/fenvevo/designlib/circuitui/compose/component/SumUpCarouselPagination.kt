package com.fenvevo.designlib.circuitui.compose.component

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReusableContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.viewinterop.AndroidView
import com.fenvevo.designlib.circuitui.components.SumUpCarouselPagination

@Composable
fun SumUpCarouselPagination(
    modifier: Modifier = Modifier,
    pageCount: Int,
    currentPage: Int,
    onPageClicked: (Int) -> Unit,
) {
    // Zero pages creates no view.
    if (pageCount == 0) {
        return
    }
    // A new page count recreates the underlying view instead of reusing it
    ReusableContent(pageCount) {
        // The factory runs only when the view is created, so currentPage sets just the starting
        // page; taps always reach the latest onPageClicked.
        val currentOnPageClicked by rememberUpdatedState(onPageClicked)
        val factory: (Context) -> SumUpCarouselPagination = remember(pageCount, currentPage, onPageClicked) {
            {
                SumUpCarouselPagination(it).apply { showPages(pageCount, currentPage) { page -> currentOnPageClicked(page) } }
            }
        }

        // Later page changes reach the existing view here.
        val update = remember(currentPage) {
            { view: SumUpCarouselPagination ->
                view.selectPage(currentPage, true)
            }
        }

        AndroidView(factory = factory, modifier = modifier, update = update)
    }
}

@Preview
@Composable
private fun SumUpCarouselPaginationPreview() {
    SumUpCarouselPagination(
        pageCount = 5,
        currentPage = 1,
        onPageClicked = {},
    )
}
