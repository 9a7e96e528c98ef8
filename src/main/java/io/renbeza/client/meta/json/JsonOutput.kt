/*
 * Builds a JSON object as text by appending named fields to one StringBuilder. Each field goes
 * from appendField through appendValue and formatValue to format, which picks a rendering by
 * testing the value's runtime type in a fixed order. Nested values, list elements and map entries
 * re-enter formatValue, so composite values become nested JSON. The first field brings the opening
 * "{" as its prefix, later fields bring ",", and build must run last because it appends the
 * closing brace to the same buffer.
 */
package io.renbeza.client.meta.json

import android.content.ComponentName
import android.os.PersistableBundle
import io.renbeza.client.ClientUtil
import io.renbeza.client.Output
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.RenbezaTargetApp
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.BatchType
import io.renbeza.client.domain.CancellationPolicy
import io.renbeza.client.domain.CardToken
import io.renbeza.client.domain.Country
import io.renbeza.client.domain.LoyaltyPolicy
import io.renbeza.client.domain.PaymentServiceProvider
import io.renbeza.client.domain.RefundPolicy
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Tip
import io.renbeza.client.meta.attribute.Attributes
import io.renbeza.client.meta.common.Named
import io.renbeza.client.meta.common.ServerClock
import io.renbeza.client.meta.model.AcquirerInfo
import io.renbeza.client.meta.model.CardDetails
import io.renbeza.client.meta.model.SchemeToken
import io.renbeza.client.meta.text.json
import java.util.ConcurrentModificationException
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.Pair

/**
 * JSON Object builder.
 */
public class JsonOutput internal constructor(type: OutputType<String> = OutputTypes.JSON, json: StringBuilder? = null) : AbstractOutput<String>(OutputTypes.JSON, type) {

    /**
     * Buffer that all fields are written to; a buffer passed in by the caller is appended to
     * directly, otherwise a fresh one is used.
     */
    public val json: StringBuilder = json ?: StringBuilder()
    
    /**
     * The copy keeps only the output type and starts with an empty buffer, so fields already
     * appended are not carried over.
     */
    override fun copy(): JsonOutput = JsonOutput(type)
    
    /**
     * The prefix is "{" while count is zero and "," afterwards. CharSequence values are quoted,
     * and retry starts false so a failed append gets one more attempt. Returns whether any text
     * was added.
     */
    override fun appendField(name: String?, value: Any?, ifNull: Boolean, alternate: Boolean): Boolean =
        appendValue(name, value, if (count == 0) "{" else ",", value is CharSequence, ifNull, alternate, false)
    
    /**
     * Renders elements separated by commas, using formatValue with no name, so a null element
     * becomes "null". For an empty iterable the builder holds only "[", so the result is "[]" when
     * ifNull is set and null otherwise. For example, listOf(1, 2) gives "[1,2]".
     */
    private fun Iterable<*>.format(ifNull: Boolean, alternate: Boolean): CharSequence? =
        StringBuilder().let {
            it.append('[')
            forEachIndexed { idx, value ->
                it.append(formatValue(null, value, alternate, idx, if (idx == 0) "" else ","))
            }
            if (it.length > 1 || ifNull) it.append(']') else null
        }
    
    /**
     * Wraps the body with the prefix and, when a name is given, a quoted key. A null body yields
     * "" so the caller appends nothing. For example, name "a", body 1 and prefix "{" give {"a":1.
     */
    private fun formatValue(name: String?, value: Any?, alternate: Boolean = false, index: Int? = null, prefix: String = ",", quote: Boolean = value is CharSequence, ifNull: Boolean = true): String {
        val body = format(value, alternate, index, quote, ifNull) ?: return ""
        return if (name != null) """$prefix"$name":$body""" else """$prefix$body"""
    }
    
    // returns null where value needs to be rendered as empty string            
    private fun format(value: Any?, alternate: Boolean, index: Int?, quote: Boolean, ifNull: Boolean): Any? {
        // When ifNull is false the whole field is dropped instead of being written as null.
        if (value == null) return if (ifNull) "null" else null
        // Strings that ClientUtil reports as not available are quoted as they stand, or dropped
        // when ifNull is false.
        if (value is String && ClientUtil.notAvailable(value)) return if (ifNull) "\"$value\"" else null
        if (value is OutputEntry) return outputOf(value, alternate, index).result()
        // A nested builder's result is formatted again as a plain value with an empty prefix.
        if (value is AbstractOutput<*>) return formatValue(null, value.result(), alternate, index, "")
        
        // values rendering their own output
        if (value is Output) {
            // Output values render themselves for this output type, together with the alternate
            // flag and element index.
            return value.toOutput(type, alternate, index)
        }
        
        // handle SDK specific value types
        if (value is Country) return """{"alpha2":"${value.alpha2}","alpha3":"${value.alpha3}","numeric":${value.numeric},"language":${formatValue(null, value.language, prefix = "")}""" +
            (value.display?.let { ""","display":${it.json}}""" } ?: "}")
        
        // As in the Country branch, the closing brace comes either from the display suffix or from
        // the "}" fallback.
        if (value is Currency) return """{"code":"${value.currencyCode}","numeric":${value.numericCode}""" +
            (value.display?.let { ""","display":${it.json}}""" } ?: "}")
        
        // Writes epoch milliseconds, a UTC string from ServerClock and Date.toString as a JSON
        // string.
        if (value is Date) return """{"time":${value.time},"timeUtc":"${ServerClock.formatUtc(value)}","timeLocal":${value.toString().json}""" +
            (value.display?.let { ""","display":${it.json}}""" } ?: "}")
        
        if (value is TimeZone) return """{"id":"${value.id}"""" +
            ""","observesDaylightTime":${value.observesDaylightTime()}""" +
            (value.display?.let { ""","display":${it.json}}""" } ?: "}")
        
        // The currency nests through the Currency branch above.
        if (value is Amount) return """{"value":${value.minor},"currency":${formatValue(null, value.currency, prefix = "")}""" +
            (value.display?.let { ""","display":"$it"}""" } ?: "}")
        
        if (value is Tip) return """{"amount":${formatValue(null, value.amount, prefix = "")}""" +
            (value.employeeReference?.let { ""","employeeReference":${it.json}}""" } ?: "}")
        
        // The id is written with its trailing comma only when available. The name is left out when
        // it is unavailable or equals the processor's name.
        if (value is AcquirerInfo) return """{${ClientUtil.ifAvailable(value.id) { """"id":"$it",""" } ?: ""}""" +
            """"processor":"${value.processor}"""" +
            (if (!ClientUtil.available(value.name) || value.name == value.processor.name) "" else ""","name":"${value.name}"""") +
            (if (!ClientUtil.available(value.acquirerTerminalId)) "" else ""","acquirerTerminalId":"${value.acquirerTerminalId}"""") +
            (if (!ClientUtil.available(value.acquirerStoreId)) "" else ""","acquirerStoreId":"${value.acquirerStoreId}"""") +
            "}"
        
        // The processor is added only in alternate mode and when it is set; supported is quoted
        // through toString or written as null.
        if (value is LoyaltyPolicy) return """{"derived":${value.derived},"supported":${value.supported?.let { """"$it"""" } ?: "null"}""" +
            (if (!alternate || value.processor == null) "" else ""","processor":"${value.processor}"""") +
            "}"
        
        if (value is RefundPolicy) return """{"derived":${value.derived},"linked":${value.linked?.let { """"$it"""" } ?: "null"}""" +
            (if (!alternate || value.processor == null) "" else ""","processor":"${value.processor}"""") +
            "}"
        
        // The deadline nests through the Deadline branch below, and interval is written unquoted.
        if (value is CancellationPolicy) return """{"derived":${value.derived},"latest":${value.latest?.let { """"$it"""" } ?: "null"}""" +
            (if (value.deadline == null) "" else ""","deadline":${formatValue(null, value.deadline, prefix = "")}""") +
            (value.interval?.let { ""","interval":$it""" } ?: "") +
            (if (!alternate || value.processor == null) "" else ""","processor":"${value.processor}"""") +
            "}"
        
        if (value is CancellationPolicy.Deadline) return """{"hour":${value.hour},"minute":${value.minute}}"""
        
        if (value is BatchType) return """"$value""""
        
        // Every chunk field is written unquoted as it stands.
        if (value is Chunked.Chunk) return """{"chunk":${value.chunk},"start":${value.start},"end":${value.end},"last":${value.last},"capped":${value.capped}}"""
        
        // The unexpected and main flags appear only when true, so false values are omitted.
        if (value is Threads.ThreadInfo) return """{"id":${value.id},"name":${formatValue(null, value.name, prefix = "")}""" +
            (if (value.unexpected) ""","unexpected":true""" else "") +
            (if (value.main) ""","main":true""" else "") +
            "}"
        
        if (value is Scheme) return """{"id":${value.id}${if (ClientUtil.notAvailable(value.name)) "" else ""","name":"${value.name}""""}}"""
        
        // Each raw time is wrapped in a Date, so it renders through the Date branch, and the time
        // zone renders through the TimeZone branch.
        if (value is ServerClock) return """{"server":${formatValue(null, Date(value.serverTime), prefix = "")},"device":${formatValue(null, Date(value.deviceTime), prefix = "")},"estimated":${formatValue(null, Date(value.estimatedTime()), prefix = "")},"timeZone":${formatValue(null, value.timeZone, prefix = "")},"skew":${value.skew()}}"""
        
        // Name and variant are added only when the variant is available; otherwise just
        // packageName, target and app are written.
        if (value is RenbezaTargetApp) {
            val head = """{"packageName":"${value.packageName}","target":"${value.target}","app":"${value.app}""""
            if (ClientUtil.notAvailable(value.variant)) return "$head}"
            return """$head,"name":"${value.name}","variant":"${value.variant}"}"""
        }
        
        if (value is Locale) return """{"country":"${value.country}","language":"${value.language}"}"""
        
        // The local name value shadows the parameter. A nameless attribute with a null value
        // becomes null, and a missing part is left out rather than written as null.
        if (value is Attributes.Attribute) {
            val name = value.name
            val value = value.value
            return when {
                name == null -> if (value == null) "null" else """{"value":"$value"}"""
                value != null -> """{"name":"$name","value":"$value"}"""
                else -> """{"name":"$name"}"""
            }
        }
        
        // partialPan is encoded through the json extension, while scheme and aid nest through
        // formatValue.
        if (value is CardDetails) return """{"token":"${value.token}","scheme":${formatValue(null, value.scheme, prefix = "")},"partialPan":${value.partialPan.json},"aid":${formatValue(null, value.aid, prefix = "")}}"""
        
        if (value is PaymentServiceProvider) return """{"id":"${value.id}"""" +
            (if (ClientUtil.notAvailable(value.name)) """}""" else ""","name":"${value.name}"}""")
        
        if (value is CardToken) return """{"token":"${value.token}","provider":${formatValue(null, value.provider, prefix = "")}}"""
        
        if (value is SchemeToken) return """{"token":"${value.token}","scheme":${formatValue(null, value.scheme, prefix = "")}}"""
        
        // The message and locale are nested values, so each one is rendered by whichever branch
        // matches its type.
        if (value is LocalizedError) {
            val code = value.code
            val message = formatValue(null, value.message, prefix = "")
            val locale = formatValue(null, value.locale, prefix = "")
            return """{"code":"$code","message":$message,"locale":$locale}"""
        }
        
        // handle SDK supported generic value types        
        if (value is Pair<*, *>) {
            // The first element maps to "name" and the second to "value", and a null side is
            // omitted. For example, Pair("a", 1) gives {"name":"a","value":1}, and a pair of two
            // nulls gives null.
            val p1 = value.first
            val p2 = value.second
            val s1 = if (p1 == null) null else """"name":${formatValue(null, p1, prefix = "")}"""
            val s2 = if (p2 == null) null else """"value":${formatValue(null, p2, prefix = "")}"""
            return when (p1) {
                null -> when (p2) {
                    null -> "null"
                    else -> """{$s2}"""
                }
                else -> when (p2) {
                    null -> """{$s1}"""
                    else -> """{$s1,$s2}"""
                }
            }
        }
        
        // support JSON rendering of remaining known object types        
        if (value is ComponentName) return """{"packageName":"${value.packageName}","className":"${value.className}"}"""
        // Named values, enums and classes are written as their quoted name.
        if (value is Named) return """"${value.name}""""
        if (value is Enum<*>) return """"${value.name}""""
        if (value is Class<*>) return """"${value.name}""""
        // Collections and arrays share the iterable renderer, and primitive arrays are boxed
        // through asList first.
        if (value is Collection<*>) return value.format(ifNull, alternate)
        if (value is Array<*>) return value.asList().format(ifNull, alternate)
        if (value is IntArray) return value.asList().format(ifNull, alternate)
        if (value is LongArray) return value.asList().format(ifNull, alternate)
        if (value is ByteArray) return value.asList().format(ifNull, alternate)
        if (value is ShortArray) return value.asList().format(ifNull, alternate)
        if (value is DoubleArray) return value.asList().format(ifNull, alternate)
        if (value is CharArray) return value.asList().format(ifNull, alternate)
        if (value is BooleanArray) return value.asList().format(ifNull, alternate)
        // Keys become field names through toString, and the first entry brings the opening brace
        // as its prefix. An empty map gives "{}" when ifNull is set; otherwise the return exits
        // format with null.
        if (value is Map<*, *>) return StringBuilder().let {
            value.entries.forEachIndexed { idx, entry ->
                it.append(formatValue(entry.key.toString(), entry.value, alternate, idx, if (idx == 0) "{" else ","))
            }
            if (it.isNotEmpty()) it.append('}') else if (ifNull) it.append("{}") else return null
        }
        // Same as the map branch, reading each value with get(key).
        if (value is PersistableBundle) return StringBuilder().let {
            value.keySet().forEachIndexed { idx, key ->
                it.append(formatValue(key, value.get(key), alternate, idx, if (idx == 0) "{" else ","))
            }
            if (it.isNotEmpty()) it.append('}') else if (ifNull) it.append("{}") else return null
        }
        
        // CharSequence values are encoded through the json extension.
        if (value is CharSequence) return value.json
        // Any other value is quoted after toString when quote is set and written raw otherwise, so
        // numbers and booleans stay unquoted.
        if (quote) return """"$value""""
        return value.toString()
    }
    
    /**
     * The starting length is recorded so the result reports whether text was added. The text is
     * appended only after formatting succeeds, so a ConcurrentModificationException thrown while
     * formatting leaves the buffer unchanged. The call is then retried once with retry set, and a
     * second failure is rethrown.
     */
    private fun appendValue(name: String?, value: Any?, prefix: String, quote: Boolean, ifNull: Boolean, alternate: Boolean, retry: Boolean): Boolean {
        val length = json.length
        try {
            json.append(formatValue(name, value, alternate, prefix = prefix, quote = quote, ifNull = ifNull))
        } catch (e: ConcurrentModificationException) {
            if (retry) throw e
            appendValue(name, value, prefix, quote, ifNull, alternate, true)
        }
        return length != json.length
    }
    
    /**
     * An empty buffer becomes "{}". Each call appends another "}", so build should run only once.
     */
    override fun build(): String {
        // empty JSON should be an empty JSON object, otherwise we expect at least one JSON field creating the prefix
        if (json.isEmpty()) json.append('{')
        json.append('}')
        return json.toString()
    }
    
    /**
     * Shows the type and the raw buffer, which has no closing brace until build runs.
     */
    override fun toString(): String = "$type=$json"
    
}
