package com.fenvevo.designlib.circuitui.components.button

/** Prominence variants of the button: filled, outlined or text only. */
enum class SumUpButtonProminence {
    Primary,
    Secondary,
    Tertiary,
}
