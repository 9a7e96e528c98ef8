package com.jalriza.cashbox

import android.content.Intent
import com.facebook.react.bridge.JavaScript
import com.facebook.react.bridge.JsPromise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RenbezaModuleTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val js = JavaScript.of(activity)
    /**
     * The & and the space make the URL-encoded form differ (s3cr%26t), so the log check can catch
     * either leak.
     */
    private val secret = "s3cr&t key"

    private fun call(method: String, vararg args: Any?): JsPromise = js.call("RenbezaModule", method, *args)
    /**
     * Reads one key from the map a promise resolved with.
     */
    private fun JsPromise.value(key: String) = (value as Map<*, *>)[key]
    private fun initialize() = call("initialize", mapOf("integratorId" to "int-1", "merchant" to "M-7", "secret" to secret))
    /**
     * Constructing it installs the package and its activity, so the module can find the app from
     * then on.
     */
    private fun sandboxApp() = RenbezaPaymentApp(activity, "io.renbeza.sandbox", "renbeza-sandbox")
    /**
     * An amount of 12.34 reaches the link as 1234 cents.
     */
    private fun pay(sandbox: Boolean = true) = call("processPayment", mapOf("amount" to 12.34, "currency" to "EUR",
        "requestCode" to 7, "sandbox" to sandbox, "posReferenceNumber" to "POS-1", "description" to "Coffee & cake"))

    @Test
    fun setupReportsReadinessLoginConfigAndCapabilities() {
        // Before initialize, readiness is rejected rather than reported as not ready.
        assertEquals("NOT_INITIALIZED", call("checkReadiness").code)
        assertEquals(false, call("debugRenbezaApps").value("sandboxInstalled"))
        val init = initialize()
        assertEquals(listOf("initialized", "SANDBOX"), listOf(init.value("status"), init.value("target")))
        val notReady = call("checkReadiness")
        assertEquals(listOf(false, "not_ready", listOf("Renbeza app not installed")),
            listOf(notReady.value("ready"), notReady.value("status"), notReady.value("missingRequirements")))

        sandboxApp()
        assertEquals(true, call("debugRenbezaApps").value("sandboxInstalled"))
        val ready = call("checkReadiness")
        assertEquals(listOf(true, "ready", true, false), listOf(ready.value("ready"), ready.value("status"),
            ready.value("sandboxInstalled"), ready.value("productionInstalled")))
        // Only the two resolved readiness checks raise RenbezaReadinessChanged; the rejected one
        // before initialize raises none.
        assertEquals(listOf(notReady.value, ready.value), js.events("RenbezaReadinessChanged"))
        // With the app installed, login only reports app_available and raises one success event.
        assertEquals("app_available", call("login", mapOf("username" to "anna", "password" to "pw")).value("status"))
        assertEquals(1, js.events("RenbezaLoginSuccess").size)
        assertEquals("integration_configured", call("configure", mapOf("storeId" to "S1")).value("status"))
        assertEquals(mapOf("status" to "integration_configured", "message" to "Store configuration will be handled by Renbeza app",
            "integratorId" to "int-1", "target" to "SANDBOX"), js.events("RenbezaConfigSuccess").single())
        val caps = call("getCapabilities")
        assertEquals(listOf("SANDBOX", true, mapOf("type" to "AppSwitch", "integratorId" to "int-1", "merchant" to "M-7")),
            listOf(caps.value("target"), caps.value("sandboxInstalled"), caps.value("integrationInfo")))
    }

    @Test
    fun paymentStartsTheSandboxAppAndItsResultResolves() {
        val app = sandboxApp()
        initialize()
        val payment = pay()
        // request() also asserts that the intent targets the sandbox package and was not started
        // in a new task.
        val request = app.request()
        val link = request.data!!
        assertEquals(listOf("renbeza-sandbox", "1234", "EUR", "POS-1", "Coffee & cake", secret), listOf(link.scheme,
            link.getQueryParameter("amount"), link.getQueryParameter("currency"), link.getQueryParameter("reference"),
            link.getQueryParameter("description"), link.getQueryParameter("secret")))
        // The promise stays pending until the app answers through onActivityResult.
        assertFalse(payment.isSettled)
        // The id is the package's last segment plus a counter: io.renbeza.sandbox gives
        // sandbox-tx-1 for the first answer.
        val id = app.answer(request, approve = true)
        val expected = mapOf("status" to "success", "transactionId" to id, "amount" to 12.34, "currency" to "EUR", "state" to "COMPLETED")
        assertEquals(expected, payment.value)
        assertEquals(listOf(expected), js.events("RenbezaPaymentSuccess"))
    }

    @Test
    fun refundWithOriginalTransactionResolvesWithTheAmount() {
        val app = sandboxApp()
        initialize()
        val refund = call("processRefund", mapOf("amount" to 5.5, "sandbox" to true, "originalTransactionId" to "sandbox-tx-9"))
        val request = app.request()
        // A refund is a MAIN intent, not a link: 5.5 becomes 550 in refund_amount, and the
        // original transaction id rides along as an extra.
        assertEquals(listOf(Intent.ACTION_MAIN, 550, "sandbox-tx-9"), listOf(request.action,
            request.getIntExtra("refund_amount", 0), request.getStringExtra("original_transaction_id")))
        val id = app.answer(request, approve = true)
        assertEquals(mapOf("status" to "refund_success", "transactionId" to id, "amount" to 5.5, "currency" to "EUR",
            "state" to "COMPLETED"), refund.value)
    }

    @Test
    fun checkedErrorsAndTheSecretStaysMasked() {
        // Without initialize, processPayment is refused before any app lookup.
        assertEquals("NOT_INITIALIZED", pay().code)
        initialize()
        // A request that lacks a key is rejected, not left pending.
        assertEquals("PAYMENT_ERROR", call("processPayment", mapOf("amount" to 1.0, "sandbox" to true)).code)
        // A refund without the sandbox key is rejected; line-level pairs: without
        // originalTransactionId it is rejected too.
        assertEquals("REFUND_ERROR", call("processRefund", mapOf("amount" to 1.0, "originalTransactionId" to "tx-1")).code)
        // Login with no app installed fails without a failure event; the one below, missing its
        // password, raises exactly one.
        assertEquals("LOGIN_ERROR", call("login", mapOf("username" to "anna", "password" to "pw")).code)
        assertTrue(js.events("RenbezaLoginFailure").isEmpty())
        assertEquals("LOGIN_ERROR", call("login", mapOf("username" to "anna")).code)
        assertEquals(1, js.events("RenbezaLoginFailure").size)
        assertEquals("RENBEZA_NOT_INSTALLED", pay().code)

        val app = sandboxApp()
        // sandbox=false looks for the production app, and only the sandbox app is installed.
        assertEquals("RENBEZA_NOT_INSTALLED", pay(sandbox = false).code)
        val declined = pay()
        app.answer(app.request(), approve = false)
        // A declined result rejects with PAYMENT_FAILED, taking its message from the error extra
        // the app returned.
        assertEquals("PAYMENT_FAILED" to "Declined by the customer", declined.code to declined.message)
        assertEquals(listOf(mapOf("error" to "Declined by the customer", "code" to "PAYMENT_FAILED")), js.events("RenbezaPaymentFailure"))

        val pending = pay()
        // cancelTransaction rejects the pending payment with CANCELLED at once.
        assertEquals("cancelled", call("cancelTransaction").value("status"))
        assertEquals("CANCELLED", pending.code)
        app.answer(app.request(), approve = true)
        // The later approval must not settle the promise a second time or raise a success event.
        assertEquals(1, pending.settled)
        assertTrue(js.events("RenbezaPaymentSuccess").isEmpty())

        assertEquals("REFUND_ERROR", call("processRefund", mapOf("amount" to 1.0, "sandbox" to true)).code)
        val logs = ShadowLog.getLogsForTag("RenbezaModule").map { it.msg }
        assertTrue(logs.any { "secret=***" in it })
        // No log line may hold the secret, raw or URL-encoded; the masked form secret=*** must
        // appear.
        assertTrue(logs.none { secret in it || "s3cr%26t" in it })
    }
}
