package com.fenvevo.designlib.circuitui.models

/** Look of the classic button views: filled, outlined or text only. */
enum class SumUpButtonType {
    PRIMARY,
    SECONDARY,
    TERTIARY,
}
