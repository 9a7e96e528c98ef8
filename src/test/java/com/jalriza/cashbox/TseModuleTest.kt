/*
 * Drives TseModule through the JavaScript bridge against sticks that UsbHost plugs into
 * Robolectric's UsbManager, and checks resolved values and rejection codes as JavaScript receives
 * them. Each test gets a fresh activity and module from the js field and plugs in its own stick.
 * Most tests call setupStick before the calls that need a set-up stick. Numbers come back as
 * Double because the bridge converts every number that way.
 */
package com.jalriza.cashbox

import android.util.Base64
import com.facebook.react.bridge.JavaScript
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The fiscal stick through TseModule, as JavaScript calls it. */
@RunWith(RobolectricTestRunner::class)
class TseModuleTest {
  /**
   * Initialized once per test instance, so each test runs its own activity and React context.
   */
  private val js: JavaScript = UsbHost.js()
  private val m = "TseModule"

  /** Plugs in a stick with permission and returns its serial as listSticks gives it. */
  private fun stick(): String {
    // Permission is granted at plug-in, so listSticks reports the serial without a permission
    // request.
    UsbHost.plugIn(UsbHost.device(), true)
    // single() fails the test unless exactly one stick is listed.
    return (js.ok(m, "listSticks") as List<*>).single().map["serialNumber"] as String
  }

  /**
   * Sets the stick up for client KASSE1 and returns the resolved details; ok fails the test on a
   * rejection.
   */
  private fun setUp(serial: String) =
    js.ok(m, "setupStick", serial, "KASSE1", "credentialSeed01", "1234567890", "12345", "", false).map

  @Test
  fun listenersSendPermissionAttachAndDetachAndDetachDropsTheStick() {
    // Started twice on purpose: the single attach event asserted below shows a second start does
    // not double the events.
    js.call(m, "startTseListeners")
    js.call(m, "startTseListeners")
    val device = UsbHost.device()
    UsbHost.plugIn(device, false)
    assertEquals("requested", js.ok(m, "requestTseUsbPermission"))
    // answer looks up the module's PendingIntent for this action with FLAG_NO_CREATE, so it fails
    // unless the request created that PendingIntent.
    UsbHost.answer("com.jalriza.cashbox.TSE_USB_PERMISSION", device, true)
    val serial = (js.ok(m, "listSticks") as List<*>).single().map["serialNumber"] as String
    UsbHost.unplug(device)
    val name = mapOf("deviceName" to device.deviceName)
    // Attach and detach events carry only deviceName, and the permission event adds granted.
    assertEquals(listOf(name), js.events("TSE_USB_ATTACHED"))
    assertEquals(listOf(name + ("granted" to true)), js.events("TSE_USB_PERMISSION"))
    assertEquals(listOf(name), js.events("TSE_USB_DETACHED"))
    // Detaching drops the stick, so its serial is unknown afterwards.
    js.rejects("STICK_NOT_FOUND", m, "stickDetails", serial)
    js.call(m, "stopTseListeners")
    // This stick is plugged in after stopTseListeners, so it adds no attach event and the count
    // stays 1.
    UsbHost.plugIn(UsbHost.device(), true)
    assertEquals(1, js.events("TSE_USB_ATTACHED").size)
  }

  @Test
  fun listSticksAndPermissionRequest() {
    js.rejects("NO_TSE_DEVICE", m, "requestTseUsbPermission")
    // A device with other ids is left out of listSticks even though it has permission.
    val other = UsbHost.device(0x046D, 0xC52B)
    UsbHost.plugIn(other, true)
    val device = UsbHost.device()
    UsbHost.plugIn(device, false)
    // Without permission the entry has no serial, only a status and the ids; 4976 and 1285 are
    // UsbHost.device's default 0x1370 and 0x0505 as JavaScript numbers.
    assertEquals(
      listOf(mapOf("deviceName" to device.deviceName, "status" to "permission_required", "vendorId" to 4976.0, "productId" to 1285.0)),
      js.ok(m, "listSticks")
    )
    assertEquals("requested", js.ok(m, "requestTseUsbPermission"))
    UsbHost.answer("com.jalriza.cashbox.TSE_USB_PERMISSION", device, true)
    // Once permission is granted, a second request resolves without asking again.
    assertEquals("already_granted", js.ok(m, "requestTseUsbPermission"))
    val info = (js.ok(m, "listSticks") as List<*>).single().map
    assertEquals(64, (info["serialNumber"] as String).length)
    assertEquals("WORM_INIT_UNINITIALIZED", info["initializationState"])
  }

  @Test
  fun detailsSelfTestAndFactoryReset() {
    val serial = stick()
    // A stick that was never set up reports fehlerhaft and fails its self-test.
    assertEquals("fehlerhaft", js.ok(m, "stickDetails", serial).map["status"])
    js.rejects("SELF_TEST_ERROR", m, "runSelfTest", serial, "KASSE1")
    setUp(serial)
    val tested = js.ok(m, "runSelfTest", serial, "KASSE1").map
    assertEquals(listOf("ready", "KASSE1", true), listOf(tested["status"], tested["selfTestClientId"], tested["selfTestJustRan"]))
    // The serial is matched regardless of case.
    assertEquals(1.0, js.ok(m, "stickDetails", serial.lowercase()).map["registeredClientsCount"])
    val reset = js.ok(m, "factoryReset", serial).map
    assertEquals(listOf("WORM_INIT_UNINITIALIZED", 0.0, false), listOf(reset["initializationState"], reset["registeredClients"], reset["hasValidTime"]))
  }

  @Test
  fun setupStickThenUpdateTime() {
    val serial = stick()
    val info = setUp(serial)
    assertEquals(listOf("ready", true, 1.0, "PRODUCTION"), listOf(info["status"], info["hasValidTime"], info["registeredClients"], info["type"]))
    // Set up already: the self-test passes and tse_setup is skipped; a new client on it cannot be set up.
    assertEquals("ready", setUp(serial)["status"])
    js.rejects("TSE_SETUP_ERROR", m, "setupStick", serial, "KASSE2", "s", "1234567890", "12345", "", false)
    // updateTimeNow accepts the value given at setup and rejects any other value; an unknown
    // serial rejects with STICK_NOT_FOUND.
    assertEquals("ready", js.ok(m, "updateTimeNow", serial, "12345").map["status"])
    js.rejects("UPDATE_TIME_ERROR", m, "updateTimeNow", serial, "99999")
    js.rejects("STICK_NOT_FOUND", m, "updateTimeNow", "00", "12345")
  }

  @Test
  fun adminSessionAndClients() {
    val serial = stick()
    setUp(serial)
    // A failed login leaves no session, so the listing still rejects.
    js.rejects("ADMIN_LOGIN_ERROR", m, "adminLogin", serial, "00000")
    js.rejects("ADMIN_LOGIN_REQUIRED", m, "listStickCashboxes", serial)
    assertEquals(true, js.ok(m, "adminLogin", serial, "12345"))
    assertEquals(true, js.ok(m, "isAdminLoggedIn", serial))
    assertEquals(listOf("KASSE1"), js.ok(m, "listStickCashboxes", serial))
    // Registering KASSE2 raises the count to 2 and ends the admin session, as the next two lines
    // show.
    assertEquals(2.0, js.ok(m, "registerClient", serial, "KASSE2", "12345").map["registeredClients"])
    assertEquals(false, js.ok(m, "isAdminLoggedIn", serial))
    js.rejects("ADMIN_LOGIN_REQUIRED", m, "listStickCashboxes", serial)
    // Deregistering works without a session, and a second deregistration of the same client
    // rejects.
    assertEquals(1.0, js.ok(m, "deregisterClient", serial, "KASSE1", "12345").map["registeredClients"])
    js.rejects("DEREGISTER_CLIENT_ERROR", m, "deregisterClient", serial, "KASSE1", "12345")
    js.ok(m, "adminLogin", serial, "12345")
    assertEquals(listOf("KASSE2"), js.ok(m, "listStickCashboxes", serial))
    assertTrue((js.ok(m, "getDefaultClientId") as String).matches(Regex("A-[A-Z0-9]{1,24}")))
  }

  @Test
  fun transactionsAdvanceCountersAndSignatures() {
    val serial = stick()
    setUp(serial)
    val start = js.ok(m, "transactionStart", serial, "KASSE1", "", "Kassenbeleg-V1").map
    val tx = start["transactionNumber"] as Double
    // Turned on after the start, so only update and finish carry _diagnostic_native_duration_ms.
    js.call(m, "setDiagnosticTiming", true)
    val update = js.ok(m, "transactionUpdate", serial, "KASSE1", tx, "0a:ff", "Kassenbeleg-V1").map
    val finish = js.ok(m, "transactionFinish", serial, "KASSE1", tx, "BEEF", "Kassenbeleg-V1").map
    // Start, update and finish each take one signature, so the counter reads 1, 2, 3.
    assertEquals(listOf(1.0, 2.0, 3.0), listOf(start, update, finish).map { it["signatureCounter"] })
    assertEquals(listOf(serial, serial), listOf(update["serialNumber"], finish["serialNumber"]))
    assertNotEquals(update["signature"], finish["signature"])
    assertTrue("_diagnostic_native_duration_ms" in finish && "_diagnostic_native_duration_ms" !in start)
    js.rejects("TSE_TX_FINISH_ERROR", m, "transactionFinish", serial, "KASSE1", tx, "", "Kassenbeleg-V1")
    js.rejects("TSE_TX_START_ERROR", m, "transactionStart", serial, "KASSE9", "", "Kassenbeleg-V1")
    assertEquals(tx + 1, js.ok(m, "transactionStart", serial, "KASSE1", "", "Kassenbeleg-V1").map["transactionNumber"])
    val info = js.ok(m, "stickDetails", serial).map
    // Worked count: the first transaction's three signatures plus this start make 4, so the two
    // rejected calls signed nothing; only the still open second transaction is counted as started.
    assertEquals(listOf(4.0, 1.0), listOf(info["createdSignatures"], info["startedTransactions"]))
  }

  @Test
  fun certificateAndPublicKey() {
    val serial = stick()
    // The certificate arrives as Base64 DER and needs no setup first.
    val der = Base64.decode(js.ok(m, "getLogMessageCertificate", serial) as String, Base64.DEFAULT)
    val cert = CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(der)) as X509Certificate
    // getPublicKeyBase64 must equal the certificate's encoded public key, in Base64 without line
    // breaks.
    assertEquals(Base64.encodeToString(cert.publicKey.encoded, Base64.NO_WRAP), js.ok(m, "getPublicKeyBase64", serial))
    js.rejects("STICK_NOT_FOUND", m, "getPublicKeyBase64", "AB")
  }
}
