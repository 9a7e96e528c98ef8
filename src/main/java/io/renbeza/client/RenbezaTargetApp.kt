package io.renbeza.client

/**
 * The payment app a request targets: its package, sandbox or production, and optionally its name and variant.
 */
public data class RenbezaTargetApp(
    val packageName: String,
    val target: Target,
    val app: String,
    val variant: String? = null,
    val name: String? = null,
) {

    public enum class Target { SANDBOX, PRODUCTION }

}
