package com.fenvevo.designlib.circuitui.models.phoneinput

/**
 * A country of the phone input's picker: its ISO 3166 code (the region the number is checked
 * against) and the name the picker shows.
 */
data class SumUpPhoneInputCountry(
    val iso: String,
    val name: String,
)
