package io.renbeza.client.meta.common

/**
 * A value known by its name.
 */
public interface Named {

    public val name: String

}
