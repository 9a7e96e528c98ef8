package com.fenvevo.designlib.circuitui.components

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.fenvevo.designlib.circuitui.R
import com.fenvevo.designlib.circuitui.models.SumUpRadioItem

/**
 * A list of radio rows, each with a title and a description, divided by lines. Only one row is
 * checked at a time.
 */
class SumUpRadioGroup(context: Context) : LinearLayout(context) {

    init {
        orientation = VERTICAL
    }

    /**
     * Shows one row per item of [list], checked as the item says. A tap checks that row alone,
     * then reports the item (now checked) to [onRadioButtonClicked] and, when the row was not
     * checked before, to [onCheckedChange]. Each call replaces the previous rows.
     */
    fun setup(
        list: List<SumUpRadioItem>,
        hideLastDivider: Boolean,
        onRadioButtonClicked: ((SumUpRadioItem) -> Unit)?,
        onCheckedChange: (SumUpRadioItem) -> Unit,
    ) {
        removeAllViews()
        val padding = resources.getDimensionPixelSize(R.dimen.sumup_views_padding)
        val buttons = list.map { item ->
            RadioButton(context).apply {
                isChecked = item.checked
                // The row takes the taps.
                isClickable = false
                isFocusable = false
            }
        }
        list.forEachIndexed { index, item ->
            val button = buttons[index]
            val row = LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(padding, padding, padding, padding)
                contentDescription = item.contentDescription
                addView(button)
                addView(LinearLayout(context).apply {
                    orientation = VERTICAL
                    addView(TextView(context).apply {
                        text = item.title
                        setTextColor(ContextCompat.getColor(context, R.color.sumup_views_text))
                    })
                    addView(TextView(context).apply {
                        text = item.description
                        setTextColor(ContextCompat.getColor(context, R.color.sumup_views_text_subtle))
                    })
                })
                setOnClickListener {
                    val changed = !button.isChecked
                    buttons.forEach { it.isChecked = it === button }
                    val checkedItem = item.copy(checked = true)
                    onRadioButtonClicked?.invoke(checkedItem)
                    if (changed) {
                        onCheckedChange(checkedItem)
                    }
                }
            }
            addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            val divider = View(context).apply {
                setBackgroundColor(ContextCompat.getColor(context, R.color.sumup_views_divider))
                isVisible = !(hideLastDivider && index == list.lastIndex)
            }
            addView(divider, LayoutParams(LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.sumup_views_divider)))
        }
    }
}
