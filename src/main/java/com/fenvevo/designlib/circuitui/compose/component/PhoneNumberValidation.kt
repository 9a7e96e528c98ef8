package com.fenvevo.designlib.circuitui.compose.component

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil

/**
 * True when this text is a valid phone number of the country with ISO code [countryIso], written
 * either in that country's national form or in international form.
 */
fun String.isValidPhoneNumber(countryIso: String): Boolean {
    val util = PhoneNumberUtil.getInstance()
    return try {
        util.isValidNumberForRegion(util.parse(this, countryIso), countryIso)
    } catch (e: NumberParseException) {
        false
    }
}
