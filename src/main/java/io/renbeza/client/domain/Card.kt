package io.renbeza.client.domain

/**
 * A payment service provider; it also names the processor of policies and acquirers.
 */
public data class PaymentServiceProvider(val id: String, val name: String? = null) {

    override fun toString(): String = id

}

/**
 * A card scheme by its number.
 */
public data class Scheme(val id: Int, val name: String? = null)

/**
 * A card tokenised by a payment service provider.
 */
public data class CardToken(val token: String, val provider: PaymentServiceProvider?)
