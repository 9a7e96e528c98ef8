package com.fenvevo.designlib.circuitui.components

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import com.fenvevo.designlib.circuitui.R

/**
 * A row of page dots. The dot of the current page is marked by colour and size.
 */
class SumUpCarouselPagination(context: Context) : LinearLayout(context) {

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
    }

    /**
     * Shows [pageCount] dots with [currentPage] selected. A tap on a dot reports its index to
     * [onPageClicked].
     */
    fun showPages(pageCount: Int, currentPage: Int, onPageClicked: (Int) -> Unit) {
        removeAllViews()
        val size = resources.getDimensionPixelSize(R.dimen.sumup_views_dot)
        val margin = resources.getDimensionPixelSize(R.dimen.sumup_views_gap) / 2
        repeat(pageCount) { page ->
            val dot = View(context).apply {
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL }
                setOnClickListener { onPageClicked(page) }
            }
            addView(dot, LayoutParams(size, size).apply { setMargins(margin, margin, margin, margin) })
        }
        selectPage(currentPage, false)
    }

    /**
     * Marks the dot of [page] as the current one; with [animate], its size changes smoothly.
     */
    fun selectPage(page: Int, animate: Boolean) {
        children.forEachIndexed { index, dot ->
            dot.isSelected = index == page
            val color = if (dot.isSelected) R.color.sumup_views_accent else R.color.sumup_views_neutral_strong
            (dot.background as GradientDrawable).setColor(ContextCompat.getColor(context, color))
            val scale = if (dot.isSelected) SELECTED_SCALE else 1f
            if (animate) {
                dot.animate().scaleX(scale).scaleY(scale)
            } else {
                dot.scaleX = scale
                dot.scaleY = scale
            }
        }
    }

    private companion object {
        const val SELECTED_SCALE = 1.5f
    }
}
