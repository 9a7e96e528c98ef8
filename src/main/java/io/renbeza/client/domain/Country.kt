package io.renbeza.client.domain

/**
 * An ISO 3166 country and its language (ISO 639 code).
 */
public data class Country(val alpha2: String, val alpha3: String, val numeric: Int, val language: String? = null)
