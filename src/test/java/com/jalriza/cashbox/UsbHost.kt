package com.jalriza.cashbox

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.bridge.JavaScript
import com.facebook.react.bridge.JsPromise
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The host's USB side for the tests: devices on Robolectric's UsbManager, broadcasts sent as the system sends them. */
object UsbHost {
  private var next = 0
  val context: Context get() = ApplicationProvider.getApplicationContext()
  val manager: UsbManager get() = context.getSystemService(UsbManager::class.java)!!

  /** Starts the app and returns its JavaScript side. */
  fun js(): JavaScript = JavaScript.of(Robolectric.buildActivity(MainActivity::class.java).setup().get())

  /** A new device with its own name (the stick stand-in keeps its state per name); 0x1370/0x0505 is a stick. */
  fun device(vendorId: Int = 0x1370, productId: Int = 0x0505): UsbDevice {
    val n = ++next
    val serial = object : IUsbSerialReader.Stub() {
      override fun getSerial(packageName: String?) = "SN$n"
    }
    return UsbDevice::class.java.declaredConstructors.single { it.parameterCount == 16 }.apply { isAccessible = true }.newInstance(
      "/dev/bus/usb/001/$n", vendorId, productId, 0, 0, 0, "Maker", "Stick", "1.0",
      arrayOf<UsbConfiguration>(), serial, false, false, false, false, false
    ) as UsbDevice
  }

  fun plugIn(device: UsbDevice, permission: Boolean) {
    shadowOf(manager).addOrUpdateUsbDevice(device, permission)
    broadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
  }

  fun unplug(device: UsbDevice) {
    shadowOf(manager).removeUsbDevice(device)
    broadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
  }

  /** The user's answer to the permission dialog: the system fills the device and the answer into the app's PendingIntent. */
  fun answer(action: String, device: UsbDevice, granted: Boolean) {
    if (granted) shadowOf(manager).addOrUpdateUsbDevice(device, true)
    val pending = PendingIntent.getBroadcast(
      context, 0, Intent(action).setPackage(context.packageName), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE
    )!!
    pending.send(context, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun broadcast(intent: Intent) {
    context.sendBroadcast(intent)
    shadowOf(Looper.getMainLooper()).idle()
  }
}

fun JavaScript.ok(module: String, method: String, vararg args: Any?): Any? =
  call(module, method, *args).also { check(it.isResolved) { "$module.$method: $it" } }.value

fun JavaScript.rejects(code: String, module: String, method: String, vararg args: Any?): JsPromise =
  call(module, method, *args).also { assertEquals("$module.$method: $it", code, it.code) }

@Suppress("UNCHECKED_CAST")
val Any?.map: Map<String, Any?> get() = this as Map<String, Any?>
