package com.fenvevo.designlib.circuitui.components.button

/** Size variants of the button: height and label size. */
enum class SumUpButtonSize {
    Medium,
    Small,
    Large,
}
