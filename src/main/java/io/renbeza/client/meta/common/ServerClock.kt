package io.renbeza.client.meta.common

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * A server time and the device time it was received at; the skew between them turns device time into server time.
 */
public data class ServerClock(val serverTime: Long, val deviceTime: Long, val timeZone: TimeZone? = null) {

    public fun skew(): Long = serverTime - deviceTime

    public fun estimatedTime(): Long = System.currentTimeMillis() + skew()

    public companion object {

        public fun formatUtc(date: Date): String =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)

    }

}
