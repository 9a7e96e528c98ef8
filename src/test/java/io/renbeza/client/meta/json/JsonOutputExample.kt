/*
 * Builds one JsonOutput with a field of each kind, including null, skipped and not-available
 * values, and prints the result for reading. Nothing is asserted.
 */
package io.renbeza.client.meta.json

import io.renbeza.client.ClientUtil
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Country
import java.util.Currency
import java.util.Date
import org.json.JSONObject
import org.junit.Test

/** Builds one JSON object with JsonOutput and prints it (README: JSON output builder). */
class JsonOutputExample {

    @Test
    fun printJson() {
        val json = JsonOutput()
            .add("text", "Receipt \"42\"")
            .add("number", 12.5)
            .add("written", null, ifNull = true)
            .add("skipped", null)
            .add("notAvailable", ClientUtil.NOT_AVAILABLE, ifNull = true)
            .add("list", listOf(1, 2, 3))
            .add("map", mapOf("a" to 1, "b" to "two"))
            .add("amount", Amount(1234, Currency.getInstance("EUR")))
            .add("country", Country("DE", "DEU", 276, "de"))
            .add("date", Date(0))
            .add("pair", Pair("outer", Pair("inner", 1)))
            .result()
        println(json)
        // JSONObject throws on text that is not valid JSON, so this line also checks that the
        // output parses.
        println("parsed as JSON: " + JSONObject(json).length() + " fields")
    }
}
