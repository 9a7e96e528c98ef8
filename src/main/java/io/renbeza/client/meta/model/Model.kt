package io.renbeza.client.meta.model

import io.renbeza.client.domain.PaymentServiceProvider
import io.renbeza.client.domain.Scheme

/**
 * The acquirer behind a processor and the ids it knows the terminal and store by.
 */
public data class AcquirerInfo(
    val id: String?,
    val processor: PaymentServiceProvider,
    val name: String? = null,
    val acquirerTerminalId: String? = null,
    val acquirerStoreId: String? = null,
)

/**
 * Masked card data.
 */
public data class CardDetails(val token: String, val scheme: Scheme?, val partialPan: CharSequence, val aid: String? = null)

/**
 * A scheme (network) token of a card.
 */
public data class SchemeToken(val token: String, val scheme: Scheme?)
