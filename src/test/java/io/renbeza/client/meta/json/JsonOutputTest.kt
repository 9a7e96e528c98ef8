/*
 * Checks JsonOutput's text for each kind of value, and which empty values it drops unless ifNull
 * is set. Also covers string escaping and how add reacts when an Output throws
 * ConcurrentModificationException.
 */
package io.renbeza.client.meta.json

import io.renbeza.client.Output
import io.renbeza.client.OutputType
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Scheme
import java.util.ConcurrentModificationException
import java.util.Currency
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class JsonOutputTest {

    @Test
    fun buildsOneObjectFromFieldsOfEachKind() {
        val locale = Locale.getDefault()
        // The display 12.34 EUR and the currency name Euro depend on the default locale, so the
        // test pins it to US and restores it at the end.
        Locale.setDefault(Locale.US)
        val out = JsonOutput()
            .add("s", "text").add("n", 42).add("amount", Amount(1234, Currency.getInstance("EUR")))
            .add("pair", Pair("k", listOf(1, 2))).add("map", mapOf("x" to null)).add("scheme", Scheme(4, "n/a"))
        val expected = """{"s":"text","n":42,"amount":{"value":1234,"currency":{"code":"EUR","numeric":978,"display":"Euro"},"display":"12.34 EUR"},""" +
            """"pair":{"name":"k","value":[1,2]},"map":{"x":null},"scheme":{"id":4}}"""
        // A second call to result gives the same text, so result does not consume the builder.
        // Scheme's n/a field is dropped like other not-available values.
        assertEquals(expected, out.result())
        assertEquals(expected, out.result())
        assertEquals(6, out.count)
        Locale.setDefault(locale)
    }

    @Test
    fun skipsEmptyValuesUnlessIfNullEscapesAndRetriesOnce() {
        assertEquals("{}", JsonOutput().result())
        val skipped = JsonOutput().add("a", null).add("b", emptyList<Int>()).add("c", "n/a").add("d", 1)
            .add("e", emptyMap<String, Int>()).add("f", 2)
        // null, an empty list, n/a and an empty map are all dropped, so only d and f remain.
        assertEquals("""{"d":1,"f":2}""", skipped.result())
        val kept = JsonOutput().add("a", null, ifNull = true).add("b", emptyList<Int>(), ifNull = true)
            .add("c", emptyMap<String, Int>(), ifNull = true).add("d", "n/a", ifNull = true)
        assertEquals("""{"a":null,"b":[],"c":{},"d":"n/a"}""", kept.result())
        assertEquals("""{"q":"a\"b\\c\nd\u0001"}""", JsonOutput().add("q", "a\"b\\c\nd\u0001").result())

        var calls = 0
        val flaky = object : Output {
            override fun toOutput(type: OutputType<*>, alternate: Boolean, index: Int?): Any? =
                if (calls++ == 0) throw ConcurrentModificationException() else "7"
        }
        // The first call throws and a second call returns the string 7, which is written unquoted.
        assertEquals("""{"v":7}""", JsonOutput().add("v", flaky).result())
        val broken = object : Output {
            override fun toOutput(type: OutputType<*>, alternate: Boolean, index: Int?): Any? = throw ConcurrentModificationException()
        }
        val out = JsonOutput().add("a", 1)
        // The value is converted inside add, so an Output that always throws fails add itself; the
        // field is left out while the earlier fields stay.
        assertThrows(ConcurrentModificationException::class.java) { out.add("v", broken) }
        assertEquals("""{"a":1}""", out.result())
    }
}
