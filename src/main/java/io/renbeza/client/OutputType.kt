package io.renbeza.client

/**
 * An output format; T is the type of the text or object an output of this format builds.
 */
public class OutputType<T>(public val name: String) {

    override fun toString(): String = name

}

/**
 * The output formats the client writes.
 */
public object OutputTypes {

    public val JSON: OutputType<String> = OutputType("JSON")

}

/**
 * A value that renders itself for an output type. A null result leaves the field out.
 */
public interface Output {

    public fun toOutput(type: OutputType<*>, alternate: Boolean, index: Int?): Any?

}
