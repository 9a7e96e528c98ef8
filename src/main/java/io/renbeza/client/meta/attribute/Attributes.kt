package io.renbeza.client.meta.attribute

public object Attributes {

    /**
     * A named attribute value; either part may be missing.
     */
    public data class Attribute(val name: String?, val value: Any?)

}
