package com.fenvevo.designlib.circuitui.components

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.fenvevo.designlib.circuitui.R

/**
 * An expandable row. The [header] shows a leading icon, a title and an optional label; the views
 * added to the accordion form its content panel, shown by [expand] and hidden by [collapse]. A tap
 * on the header toggles the panel and reports the new state to [onStateChange].
 */
class SumUpAccordion(context: Context) : LinearLayout(context) {

    /** The tappable top row of the accordion. */
    class Header(context: Context) : LinearLayout(context) {
        val icon = ImageView(context)
        val title = TextView(context)
        val label = TextView(context)

        init {
            gravity = Gravity.CENTER_VERTICAL
            val padding = resources.getDimensionPixelSize(R.dimen.sumup_views_padding)
            setPadding(padding, padding, padding, padding)
            val iconSize = resources.getDimensionPixelSize(R.dimen.sumup_views_icon)
            addView(icon, LayoutParams(iconSize, iconSize).apply { marginEnd = padding })
            addView(title, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(label)
            title.setTextColor(ContextCompat.getColor(context, R.color.sumup_views_text))
            label.setTextColor(ContextCompat.getColor(context, R.color.sumup_views_text_subtle))
            icon.isVisible = false
            label.isVisible = false
        }
    }

    val header = Header(context)
    private val content = FrameLayout(context)
    private val bottomDivider = View(context)

    var isExpanded: Boolean = false
        set(value) {
            field = value
            content.isVisible = value
        }

    var showBottomDivider: Boolean = true
        set(value) {
            field = value
            bottomDivider.isVisible = value
        }

    var label: String? = null
        set(value) {
            field = value
            header.label.text = value
            header.label.isVisible = value != null
        }

    @DrawableRes
    var leadingIcon: Int = 0
        set(value) {
            field = value
            header.icon.setImageResource(value)
            header.icon.isVisible = value != 0
        }

    var onStateChange: (Boolean) -> Unit = {}

    init {
        orientation = VERTICAL
        super.addView(header, -1, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        super.addView(content, -1, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        bottomDivider.setBackgroundColor(ContextCompat.getColor(context, R.color.sumup_views_divider))
        super.addView(
            bottomDivider,
            -1,
            LayoutParams(LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.sumup_views_divider)),
        )
        content.isVisible = false
        header.setOnClickListener {
            isExpanded = !isExpanded
            onStateChange(isExpanded)
        }
    }

    fun expand() {
        isExpanded = true
    }

    fun collapse() {
        isExpanded = false
    }

    /** Views added from outside go into the content panel, below the header. */
    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        content.addView(child, index, params)
    }
}
