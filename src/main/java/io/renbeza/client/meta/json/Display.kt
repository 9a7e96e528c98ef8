package io.renbeza.client.meta.json

import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Country
import java.math.BigDecimal
import java.text.DateFormat
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// Human-readable renderings in the default locale, written as "display" next to the raw values.

public val Country.display: CharSequence?
    get() = Locale("", alpha2).displayCountry.takeIf { it.isNotEmpty() && it != alpha2 }

public val Currency.display: CharSequence?
    get() = displayName

public val Date.display: CharSequence?
    get() = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(this)

public val TimeZone.display: CharSequence?
    get() = displayName

/**
 * The amount in major units with its currency code, e.g. "12.34 EUR"; null without a currency.
 */
public val Amount.display: CharSequence?
    get() = currency?.let { "${BigDecimal.valueOf(minor, it.defaultFractionDigits.coerceAtLeast(0)).toPlainString()} ${it.currencyCode}" }
