package io.renbeza.client.meta.json

import java.util.Locale

public object Chunked {

    /**
     * One chunk of a longer output: its number, the range [start, end) it covers, whether it is the last one and
     * whether the output was capped.
     */
    public data class Chunk(val chunk: Int, val start: Long, val end: Long, val last: Boolean, val capped: Boolean)

}

public object Threads {

    /**
     * A thread as written into an output; unexpected marks a thread that should not be running.
     */
    public data class ThreadInfo(val id: Long, val name: String?, val unexpected: Boolean = false, val main: Boolean = false)

}

/**
 * An error code with its message in the given locale.
 */
public data class LocalizedError(val code: String, val message: String?, val locale: Locale?)
