package io.renbeza.client.domain

import java.util.Currency

/**
 * Money in minor units (cents) of its currency.
 */
public data class Amount(val minor: Long, val currency: Currency?)

/**
 * A tip and the reference of the employee it goes to.
 */
public data class Tip(val amount: Amount?, val employeeReference: CharSequence? = null)
