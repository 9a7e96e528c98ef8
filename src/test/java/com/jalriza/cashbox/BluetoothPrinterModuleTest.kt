/*
 * Checks BluetoothPrinterModule against Robolectric's bonded-device list. bond builds a shadow
 * device with a name, bonded state and major class, and bondPrinters installs those devices on the
 * adapter the module reads. One test covers the permission gate, sorting and the printer guess;
 * the other sends decoded bytes over RFCOMM and walks each error code.
 */
package com.jalriza.cashbox

import android.Manifest
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.os.Parcel
import android.util.Base64
import com.facebook.react.bridge.JavaScript
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BluetoothPrinterModuleTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val js = JavaScript.of(activity)

  private fun bond(address: String, name: String?, majorClass: Int = 0): BluetoothDevice =
    ShadowBluetoothDevice.newInstance(address).also { device ->
      shadowOf(device).setName(name)
      shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
      // The major class is written into a Parcel and the position rewound to 0, so
      // BluetoothClass.CREATOR reads that same int back.
      val parcel = Parcel.obtain().apply { writeInt(majorClass); setDataPosition(0) }
      shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel))
    }

  private fun bondPrinters(vararg devices: BluetoothDevice) {
    val adapter = activity.getSystemService(BluetoothManager::class.java)!!.adapter
    shadowOf(adapter).setBondedDevices(devices.toSet())
  }

  /**
   * Each call waits while idling the main looper, so callbacks the module posts can settle the
   * promise.
   */
  private fun call(method: String, vararg args: Any?) =
    js.call("BluetoothPrinterModule", method, *args).await { ShadowLooper.idleMainLooper() }

  @Test
  fun bondedPrintersComeSortedWithTheirPrinterGuessAndNeedBluetoothConnect() {
    bondPrinters(
      bond("00:11:22:33:44:03", "Kitchen"),
      bond("00:11:22:33:44:01", "Receipt Printer"),
      bond("00:11:22:33:44:02", "Label", BluetoothClass.Device.Major.IMAGING),
      bond("00:11:22:33:44:00", null)
    )
    // Before BLUETOOTH_CONNECT is granted the call is rejected, even though devices are bonded.
    assertEquals("MISSING_PERMISSION", call("getBondedPrinters").code)

    shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    val printers = call("getBondedPrinters").value as List<*>
    // Sorted by name; the unnamed device falls back to its address and so comes first.
    // likelyPrinter is true for the IMAGING device and for the one whose name contains Printer.
    // bondState is BOND_BONDED, 12, seen from JavaScript as 12.0.
    assertEquals(
      listOf(
        mapOf("name" to "00:11:22:33:44:00", "address" to "00:11:22:33:44:00", "likelyPrinter" to false, "bondState" to 12.0),
        mapOf("name" to "Kitchen", "address" to "00:11:22:33:44:03", "likelyPrinter" to false, "bondState" to 12.0),
        mapOf("name" to "Label", "address" to "00:11:22:33:44:02", "likelyPrinter" to true, "bondState" to 12.0),
        mapOf("name" to "Receipt Printer", "address" to "00:11:22:33:44:01", "likelyPrinter" to true, "bondState" to 12.0)
      ),
      printers
    )
  }

  @Test
  fun printRawWritesTheDecodedBytesToTheRfcommSocket() {
    shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    val printer = bond("00:11:22:33:44:AB", "POS-58")
    bondPrinters(printer)
    val receipt = byteArrayOf(0x1B, 0x40) + "Summe 12,50 EUR\n".toByteArray() + byteArrayOf(0x1D, 0x56, 0x00)

    // The address is passed with surrounding spaces and still matches, so the module trims it.
    assertEquals("printed", call("printRaw", " 00:11:22:33:44:AB ", Base64.encodeToString(receipt, Base64.DEFAULT)).value)
    // Reads back from the output sink of the shadow device's RFCOMM socket, which must hold the
    // receipt bytes exactly.
    val sink = shadowOf(printer.createRfcommSocketToServiceRecord(null)).outputStreamSink
    assertArrayEquals(receipt, sink.readNBytes(sink.available()))

    // A blank address and null data each have their own code.
    assertEquals("MISSING_ADDRESS", call("printRaw", " ", "G0A=").code)
    assertEquals("MISSING_DATA", call("printRaw", "00:11:22:33:44:AB", null).code)
    // The lower-case ab finds no device, so the address lookup is case-sensitive.
    assertEquals("PRINTER_NOT_FOUND", call("printRaw", "00:11:22:33:44:ab", "G0A=").code)
    // The trailing ! makes the Base64 text undecodable, which ends as BLUETOOTH_PRINT_FAILED
    // rather than a data error.
    assertEquals("BLUETOOTH_PRINT_FAILED", call("printRaw", "00:11:22:33:44:AB", "G0A=!").code)
  }
}
