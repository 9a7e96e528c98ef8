package io.renbeza.client.domain

/**
 * Whether loyalty is supported; derived when it was worked out rather than sent by the processor.
 */
public data class LoyaltyPolicy(val derived: Boolean, val supported: String?, val processor: PaymentServiceProvider? = null)

/**
 * Refund rules: whether refunds must be linked to their payment.
 */
public data class RefundPolicy(val derived: Boolean, val linked: String?, val processor: PaymentServiceProvider? = null)

/**
 * When a payment may still be cancelled: latest moment, daily deadline, or interval after the payment.
 */
public data class CancellationPolicy(
    val derived: Boolean,
    val latest: String?,
    val deadline: Deadline? = null,
    val interval: Long? = null,
    val processor: PaymentServiceProvider? = null,
) {

    public data class Deadline(val hour: Int, val minute: Int)

}
