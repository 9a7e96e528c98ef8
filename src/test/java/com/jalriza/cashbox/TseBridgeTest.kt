/*
 * Drives the TseBridge module against USB devices and a fiscal stick supplied by UsbHost. Tests
 * plug devices in, call the bridge, and answer permission requests by broadcasting under the
 * permission action. openSetUpStick first sets the stick up through TseModule, so the later tests
 * start from an initialised stick with client KASSE1. Calls that need a login, an open stick or a
 * registered client are checked to reject with their own codes.
 */
package com.jalriza.cashbox

import com.facebook.react.bridge.JavaScript
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The fiscal stick through TseModuleBackup (JS "TseBridge"). */
@RunWith(RobolectricTestRunner::class)
class TseBridgeTest {
  /**
   * The JavaScript handle comes from UsbHost, which also owns the simulated USB host.
   */
  private val js: JavaScript = UsbHost.js()
  private val b = "TseBridge"
  /**
   * UsbHost.answer must use this action for the bridge to receive the permission result.
   */
  private val permission = "com.jalriza.cashbox.TSE_USB_PERMISSION"

  /** A stick set up by TseModule (client KASSE1, admin PIN 12345, time-admin PIN 54321), then opened by the bridge. */
  private fun openSetUpStick(): Map<String, Any?> {
    // Plugged in with permission already granted, so openWithUsb returns without a prompt.
    UsbHost.plugIn(UsbHost.device(), true)
    val serial = (js.ok("TseModule", "listSticks") as List<*>).single().map["serialNumber"]
    // The fourth value is the PUK, 1234567890, which changePuk later needs as the current PUK.
    js.ok("TseModule", "setupStick", serial, "KASSE1", "credentialSeed01", "1234567890", "12345", "54321", false)
    return js.ok(b, "openWithUsb").map
  }

  @Test
  fun findListAndRequestPermission() {
    // With nothing plugged in, find yields null and a permission request has no device to ask for.
    assertNull(js.ok(b, "findTseDevice"))
    js.rejects("NO_TSE_DEVICE", b, "requestUsbPermission")
    val mouse = UsbHost.device(0x046D, 0xC52B)
    UsbHost.plugIn(mouse, false)
    val stick = UsbHost.device()
    UsbHost.plugIn(stick, false)
    val found = js.ok(b, "findTseDevice").map
    // Ids are four-digit hex strings, and the stick matches both by API and by ids while the mouse
    // does not.
    assertEquals(listOf("1370", "0505", stick.deviceName, false, true, true), listOf("vendorId", "productId", "deviceName", "hasPermission", "matchesByApi", "matchesByIds").map { found[it] })
    val listed = (js.ok(b, "listUsbDevices") as List<*>).associate { it.map["deviceName"] to it.map["matchesByApi"] }
    assertEquals(mapOf(mouse.deviceName to false, stick.deviceName to true), listed)
    // The request stays pending until UsbHost answers for the stick.
    val request = js.call(b, "requestUsbPermission")
    UsbHost.answer(permission, stick, true)
    assertEquals(mapOf("granted" to true, "vendorId" to "1370", "productId" to "0505", "deviceName" to stick.deviceName), request.value)
    // Mixed-case hex ids still find the mouse, so parsing ignores case; a denial rejects with
    // granted=false in userInfo.
    val denied = js.call(b, "requestUsbPermissionFor", "046d", "C52B")
    UsbHost.answer(permission, mouse, false)
    assertEquals(listOf("PERMISSION_DENIED", false), listOf(denied.code, denied.userInfo.map["granted"]))
    js.rejects("NO_USB_DEVICE", b, "requestUsbPermissionFor", "dead", "beef")
  }

  @Test
  fun openInfoCertificateAndClose() {
    // Each of these needs an open stick and rejects before openWithUsb.
    for (method in listOf("info", "detectDeviceKind", "getLogMessageCertificate", "getCertificateInfo", "factoryReset")) {
      js.rejects("TSE_NOT_OPEN", b, method)
    }
    js.rejects("NO_TSE_DEVICE", b, "openWithUsb")
    val stick = UsbHost.device()
    UsbHost.plugIn(stick, false)
    // Opening asks for permission first, so its result arrives only after the answer below.
    val opening = js.call(b, "openWithUsb")
    UsbHost.answer(permission, stick, true)
    val opened = opening.value.map
    val serial = opened["tseSerialNumber"] as String
    assertEquals(listOf(true, "production"), listOf(opened["isUninitialized"], opened["deviceKind"]))
    assertEquals(serial, js.ok(b, "info").map["tseSerialNumber"])
    assertEquals("production", js.ok(b, "detectDeviceKind"))
    val cert = js.ok(b, "getCertificateInfo").map
    // The subject CN is TSE plus the first eight serial characters in upper case.
    assertEquals(listOf("TSE " + serial.take(8).uppercase(), "SHA256withECDSA"), listOf(cert["subjectCN"], cert["sigAlg"]))
    assertEquals("30", (js.ok(b, "getLogMessageCertificate") as String).take(2))
    assertEquals(true, js.ok(b, "close"))
    js.rejects("TSE_NOT_OPEN", b, "info")
    // After close, the stick can be reopened by explicit ids; a wrong product id finds no device.
    assertEquals(serial, js.ok(b, "openWithUsbIds", "1370", "0505").map["tseSerialNumber"])
    js.rejects("NO_USB_DEVICE", b, "openWithUsbIds", "1370", "0506")
  }

  @Test
  fun loginsClientsAndMaintenance() {
    assertEquals(true, openSetUpStick()["isInitialized"])
    // A wrong admin PIN fails, and registering a client without an admin login fails too.
    js.rejects("TSE_LOGIN_ERROR", b, "loginAdmin", "00000")
    js.rejects("TSE_REGISTER_CLIENT_ERROR", b, "registerClient", "KASSE2")
    assertEquals(true, js.ok(b, "loginAdmin", "12345"))
    js.ok(b, "registerClient", "KASSE2")
    js.ok(b, "deregisterClient", "KASSE1")
    assertEquals(listOf("KASSE2"), js.ok(b, "listRegisteredClients"))
    assertEquals(true, js.ok(b, "initialize"))
    // After the admin logout, deregistering needs a fresh login and is rejected.
    js.ok(b, "logout", "admin")
    js.rejects("TSE_DEREGISTER_CLIENT_ERROR", b, "deregisterClient", "KASSE2")
    // updateTime needs the time-admin login, not the admin one.
    js.rejects("TSE_UPDATE_TIME_ERROR", b, "updateTime", 1.7e9)
    js.ok(b, "loginTimeAdmin", "54321")
    assertEquals(true, js.ok(b, "updateTime", 1.7e9))
    assertEquals(true, js.ok(b, "runSelfTest", "KASSE2"))
    // A self-test with a null client is rejected.
    js.rejects("TSE_SELFTEST_ERROR", b, "runSelfTest", null)
    // changePuk needs the current PUK and changes only the PUK.
    js.rejects("TSE_CHANGE_PUK_ERROR", b, "changePuk", "0000000000", "0987654321")
    assertEquals(true, js.ok(b, "changePuk", "1234567890", "0987654321"))
    // After the change the old PUK no longer counts as current.
    js.rejects("TSE_CHANGE_PUK_ERROR", b, "changePuk", "1234567890", "1111111111")
    assertEquals(listOf(false, listOf("KASSE2")), listOf(js.ok(b, "info").map["isUninitialized"], js.ok(b, "listRegisteredClients")))
    // Once the stick is initialised, a second initialize is rejected.
    js.rejects("TSE_INITIALIZE_ERROR", b, "initialize")
    assertEquals(true, js.ok(b, "factoryReset"))
    // A factory reset leaves the stick uninitialised with no registered clients.
    assertEquals(listOf(true, emptyList<String>()), listOf(js.ok(b, "info").map["isUninitialized"], js.ok(b, "listRegisteredClients")))
  }

  @Test
  fun transactionsAndLastResponse() {
    val serial = openSetUpStick()["tseSerialNumber"]
    // Before any transaction there is no last response to return.
    js.rejects("TSE_LAST_RESPONSE_ERROR", b, "lastResponse", null)
    val start = js.ok(b, "transactionStart", "KASSE1", "01", "Kassenbeleg-V1").map
    val tx = start["transactionNumber"]
    js.ok(b, "transactionUpdate", "KASSE1", tx, "02", "Kassenbeleg-V1")
    val finish = js.ok(b, "transactionFinish", "KASSE1", tx, "03", "Kassenbeleg-V1").map
    // The first transaction has number 1.0, and finish reports signature counter 3.0 after its
    // start, update and finish.
    assertEquals(listOf(1.0, 3.0, serial), listOf(tx, finish["signatureCounter"], finish["serialNumber"]))
    // lastResponse returns the finish response whether asked by client or with null.
    assertEquals(finish, js.ok(b, "lastResponse", "KASSE1"))
    assertEquals(finish, js.ok(b, "lastResponse", null))
    // A finished transaction can no longer be updated.
    js.rejects("TSE_TX_UPDATE_ERROR", b, "transactionUpdate", "KASSE1", tx, "04", "Kassenbeleg-V1")
    // KASSE2 was never registered on this stick, so it cannot start a transaction.
    js.rejects("TSE_TX_START_ERROR", b, "transactionStart", "KASSE2", "01", "Kassenbeleg-V1")
  }
}
