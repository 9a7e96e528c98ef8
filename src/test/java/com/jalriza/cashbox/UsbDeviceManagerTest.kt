/*
 * Walks UsbDeviceManager through four cases with a 0x096E/0x0006 device as the one it checks for:
 * no device, a denied and then a granted permission, the device listing, and attach and detach
 * events.
 */
package com.jalriza.cashbox

import com.facebook.react.bridge.JavaScript
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** UsbDeviceManager and the 0x096E device it calls the TSE. */
@RunWith(RobolectricTestRunner::class)
class UsbDeviceManagerTest {
  private val js: JavaScript = UsbHost.js()
  private val u = "UsbDeviceManager"
  /**
   * Must match the action of the module's PendingIntent, or UsbHost.answer finds none.
   */
  private val permission = "com.jalriza.cashbox.USB_PERMISSION"

  @Test
  fun checkRequestListAndEvents() {
    // With no device, checkTseDevice resolves null, while requestUsbPermission rejects.
    assertNull(js.ok(u, "checkTseDevice"))
    js.rejects("NO_TSE_DEVICE", u, "requestUsbPermission")
    val tse = UsbHost.device(0x096E, 0x0006)
    UsbHost.plugIn(tse, false)
    val denied = js.call(u, "requestUsbPermission")
    UsbHost.answer(permission, tse, false)
    assertEquals("PERMISSION_DENIED", denied.code)
    // Without permission this check waits for the answer and resolves with the details once
    // permission is granted.
    val checking = js.call(u, "checkTseDevice")
    UsbHost.answer(permission, tse, true)
    // Ids arrive as lowercase four-digit hex, and the serial is SN plus the number that ends the
    // device path.
    val granted = mapOf(
      "vendorId" to "096e", "productId" to "0006", "productName" to "Stick", "deviceName" to tse.deviceName,
      "manufacturerName" to "Maker", "serialNumber" to "SN" + tse.deviceName.substringAfterLast('/')
    )
    assertEquals(granted, checking.value)
    assertEquals(granted, js.ok(u, "checkTseDevice"))
    val other = UsbHost.device(0x046D, 0xC52B)
    UsbHost.plugIn(other, false)
    val listed = (js.ok(u, "getConnectedDevices") as List<*>).associateBy { it.map["deviceName"] }
    assertEquals(granted + ("hasPermission" to true), listed[tse.deviceName])
    // Without permission, only the ids, the name and the flag are listed.
    assertEquals(mapOf("vendorId" to "046d", "productId" to "c52b", "deviceName" to other.deviceName, "hasPermission" to false), listed[other.deviceName])
    UsbHost.unplug(other)
    val event = mapOf("vendorId" to "046d", "productId" to "c52b", "deviceName" to other.deviceName, "hasPermission" to false)
    // Checked with in rather than equality, because the stick's own attach event is recorded too.
    assertTrue(event in js.events("UsbDeviceAttached") && event in js.events("UsbDeviceDetached"))
  }
}
