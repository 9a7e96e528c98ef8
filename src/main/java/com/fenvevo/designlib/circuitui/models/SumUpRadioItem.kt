package com.fenvevo.designlib.circuitui.models

/**
 * One row of a [com.fenvevo.designlib.circuitui.components.SumUpRadioGroup]: its title, the
 * description under it, the content description read out for the row, and whether it is checked.
 */
data class SumUpRadioItem(
    val title: String,
    val description: String,
    val contentDescription: String,
    val checked: Boolean,
)
