package io.renbeza.client.meta.json

import io.renbeza.client.OutputType

/**
 * Builder of one output object of [type]; [baseType] is the format the subclass writes. Fields are added with
 * [add]; [result] builds the output once.
 */
public abstract class AbstractOutput<T>(public val baseType: OutputType<T>, public val type: OutputType<T>) {

    /**
     * Number of fields written so far.
     */
    public var count: Int = 0
        private set

    private var built = false
    private var result: T? = null

    public abstract fun copy(): AbstractOutput<T>

    /**
     * Writes one field; returns whether anything was written.
     */
    protected abstract fun appendField(name: String?, value: Any?, ifNull: Boolean, alternate: Boolean): Boolean

    protected abstract fun build(): T

    /**
     * Adds a field. Null, not-available and empty values are written only with [ifNull]; [alternate] selects the
     * alternate rendering of values that have one.
     */
    public fun add(name: String?, value: Any?, ifNull: Boolean = false, alternate: Boolean = false): AbstractOutput<T> {
        if (appendField(name, value, ifNull, alternate)) count++
        return this
    }

    @Suppress("UNCHECKED_CAST")
    public fun result(): T {
        if (!built) {
            result = build()
            built = true
        }
        return result as T
    }

    /**
     * A new, empty output of the same type holding the fields of [entry].
     */
    protected fun outputOf(entry: OutputEntry, alternate: Boolean, index: Int?): AbstractOutput<T> =
        copy().also { entry.output(it, alternate, index) }

}

/**
 * A value written as a nested output object of its own fields.
 */
public interface OutputEntry {

    public fun output(output: AbstractOutput<*>, alternate: Boolean, index: Int?)

}
