package io.renbeza.client

/**
 * Handling of the "not available" sentinel: null, empty or [NOT_AVAILABLE] text.
 */
public object ClientUtil {

    public const val NOT_AVAILABLE: String = "n/a"

    public fun notAvailable(value: String?): Boolean = value.isNullOrEmpty() || value == NOT_AVAILABLE

    public fun available(value: String?): Boolean = !notAvailable(value)

    public fun <R> ifAvailable(value: String?, block: (String) -> R): R? =
        if (value != null && available(value)) block(value) else null

}
