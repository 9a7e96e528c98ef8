package io.renbeza.client.meta.text

/**
 * The text as a quoted JSON string, with quotes, backslashes and control characters escaped.
 */
public val CharSequence.json: String
    get() = StringBuilder(length + 2).also { out ->
        out.append('"')
        for (c in this) when {
            c == '"' -> out.append("\\\"")
            c == '\\' -> out.append("\\\\")
            c == '\n' -> out.append("\\n")
            c == '\r' -> out.append("\\r")
            c == '\t' -> out.append("\\t")
            c < ' ' -> out.append(String.format("\\u%04x", c.code))
            else -> out.append(c)
        }
        out.append('"')
    }.toString()
