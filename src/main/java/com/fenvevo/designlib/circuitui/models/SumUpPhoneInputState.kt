package com.fenvevo.designlib.circuitui.models

/**
 * The state of a [com.fenvevo.designlib.circuitui.components.sumupphoneinput.SumUpPhoneInput]:
 * whether the user can pick a country and type a number.
 */
enum class SumUpPhoneInputState(val isEnabled: Boolean) {
    DEFAULT(true),
}
