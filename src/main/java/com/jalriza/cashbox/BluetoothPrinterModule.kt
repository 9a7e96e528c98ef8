/*
 * Exposes two promise-based methods to React Native: one lists bonded Bluetooth devices with a
 * printer guess, the other sends Base64-decoded bytes to one bonded device. Both check the connect
 * permission and the adapter first, and reject with a code and message when either is missing.
 * Printing checks its inputs on the calling thread. It then decodes, connects, writes and closes
 * on a new thread, where connectSocket tries a chain of sockets until one connects.
 */
package com.jalriza.cashbox

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import java.io.IOException
import java.util.UUID
import kotlin.concurrent.thread

@ReactModule(name = BluetoothPrinterModule.NAME)
class BluetoothPrinterModule(private val reactCtx: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactCtx) {

  override fun getName(): String = NAME

  /**
   * Resolves with one map per bonded device, holding name, address, likelyPrinter and the raw
   * bondState int. Any throwable from the Bluetooth calls becomes a GET_BONDED_PRINTERS_FAILED
   * rejection.
   */
  @ReactMethod
  fun getBondedPrinters(promise: Promise) {
    try {
      if (!hasBluetoothConnectPermission()) {
        promise.reject("MISSING_PERMISSION", "Bluetooth-Berechtigung fehlt.")
        return
      }

      val adapter = getBluetoothAdapter()
      if (adapter == null) {
        promise.reject("NO_BLUETOOTH", "Bluetooth ist auf diesem Gerät nicht verfügbar.")
        return
      }

      // A null bonded set becomes an empty list, so the promise resolves with an empty array
      // instead of rejecting. Nameless devices sort by address among the names: address
      // 00:11:22:33:44:55 comes before the name Alpha, because digits order before letters.
      val devices = adapter.bondedDevices?.sortedBy { it.name ?: it.address } ?: emptyList()

      Log.d(TAG, "getBondedPrinters found ${devices.size} bonded device(s)")
      devices.forEach { device ->
        Log.d(
          TAG,
          "Bonded device name=${device.name ?: device.address} address=${device.address} likelyPrinter=${isLikelyPrinter(device)}",
        )
      }

      val result = Arguments.createArray()
      devices.forEach { device ->
        val item = Arguments.createMap()
        // The address also fills in for a missing name here, so nameless devices still get a name
        // entry.
        item.putString("name", device.name ?: device.address)
        item.putString("address", device.address)
        item.putBoolean("likelyPrinter", isLikelyPrinter(device))
        item.putInt("bondState", device.bondState)
        result.pushMap(item)
      }

      promise.resolve(result)
    } catch (error: Throwable) {
      promise.reject("GET_BONDED_PRINTERS_FAILED", error.message, error)
    }
  }

  /**
   * Both arguments are trimmed before the emptiness checks, so whitespace-only input is rejected
   * as missing.
   */
  @ReactMethod
  fun printRaw(address: String?, base64Data: String?, promise: Promise) {
    val normalizedAddress = address?.trim()
    val normalizedData = base64Data?.trim()

    if (normalizedAddress.isNullOrEmpty()) {
      promise.reject("MISSING_ADDRESS", "Keine Bluetooth-Drucker-Adresse übergeben.")
      return
    }

    if (normalizedData.isNullOrEmpty()) {
      promise.reject("MISSING_DATA", "Keine Druckdaten übergeben.")
      return
    }

    if (!hasBluetoothConnectPermission()) {
      promise.reject("MISSING_PERMISSION", "Bluetooth-Berechtigung fehlt.")
      return
    }

    val adapter = getBluetoothAdapter()
    if (adapter == null) {
      promise.reject("NO_BLUETOOTH", "Bluetooth ist auf diesem Gerät nicht verfügbar.")
      return
    }

    // Only bonded devices are searched, and the address must match exactly, case included; no
    // discovery is started for an unknown address.
    val device = adapter.bondedDevices?.firstOrNull { it.address == normalizedAddress }
    if (device == null) {
      promise.reject("PRINTER_NOT_FOUND", "Bluetooth-Drucker wurde nicht gefunden.")
      return
    }

    // The blocking connect and write run off the thread that invoked the method, and this thread
    // settles the promise.
    thread(start = true) {
      var socket: BluetoothSocket? = null
      try {
        // Malformed Base64 throws here and the catch turns it into BLUETOOTH_PRINT_FAILED; socket
        // is still null at that point, so finally has nothing to close.
        val payload = Base64.decode(normalizedData, Base64.DEFAULT)
        // Below Android S the helper returns true, so discovery is always cancelled there; from S
        // on it needs the scan permission.
        if (hasBluetoothScanPermission()) {
          adapter.cancelDiscovery()
        } else {
          Log.w(TAG, "Skipping cancelDiscovery because BLUETOOTH_SCAN permission is missing")
        }
        Log.d(
          TAG,
          "printRaw start name=${device.name ?: normalizedAddress} address=${device.address} payloadBytes=${payload.size}",
        )
        socket = connectSocket(device)

        val output = socket.outputStream
        output.write(payload)
        output.flush()
        // The 300 ms pause comes after flush and before both the resolve and the close in finally.
        Thread.sleep(300)

        Log.d(TAG, "printRaw success name=${device.name ?: normalizedAddress} address=${device.address}")
        promise.resolve("printed")
      } catch (error: Throwable) {
        Log.e(TAG, "printRaw failed name=${device.name ?: normalizedAddress} address=${device.address}: ${error.message}", error)
        promise.reject("BLUETOOTH_PRINT_FAILED", error.message, error)
      } finally {
        // An IOException from close is swallowed, so it does not escape the thread after the
        // promise has already been settled.
        try {
          socket?.close()
        } catch (_: IOException) {
        }
      }
    }
  }

  /**
   * Returns the first socket that connects, in this order: secure then insecure with SPP_UUID,
   * then a secure and an insecure socket for each advertised UUID, then channel 1 via reflection.
   * When every attempt fails it throws the secure SPP_UUID error. That error is recorded first,
   * and later failures only fill firstError while it is still null.
   */
  internal fun connectSocket(device: BluetoothDevice): BluetoothSocket {
    var firstError: Throwable? = null

    var secureSocket: BluetoothSocket? = null
    try {
      Log.d(TAG, "Trying secure RFCOMM socket for ${device.name ?: device.address} (${device.address}) using $SPP_UUID")
      secureSocket = device.createRfcommSocketToServiceRecord(SPP_UUID)
      secureSocket.connect()
      return secureSocket
    } catch (error: Throwable) {
      firstError = error
      Log.w(TAG, "Secure RFCOMM socket failed for ${device.address}: ${error.message}", error)
      try {
        secureSocket?.close()
      } catch (_: IOException) {
      }
    }

    // Like the secure one, every socket whose connect fails is closed before the next attempt.
    var socket: BluetoothSocket? = null
    try {
      Log.d(TAG, "Trying insecure RFCOMM socket for ${device.name ?: device.address} (${device.address}) using $SPP_UUID")
      socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
      socket.connect()
      return socket
    } catch (error: Throwable) {
      Log.w(TAG, "Insecure RFCOMM socket failed for ${device.address}: ${error.message}", error)
      closeQuietly(socket)
    }

    // Drops null entries, duplicates and SPP_UUID, which has already been tried twice; a null
    // uuids array yields an empty list and skips the loop. Example: [SPP_UUID, X, X, null] becomes
    // [X], which means two more connect attempts.
    val advertisedUuids =
      device.uuids
        ?.mapNotNull { it?.uuid }
        ?.distinct()
        ?.filter { it != SPP_UUID }
        ?: emptyList()

    if (advertisedUuids.isNotEmpty()) {
      Log.d(
        TAG,
        "Trying device-advertised UUIDs for ${device.name ?: device.address}: ${advertisedUuids.joinToString()}",
      )
    } else {
      Log.d(TAG, "No additional device UUIDs available for ${device.name ?: device.address}")
    }

    for (uuid in advertisedUuids) {
      try {
        Log.d(TAG, "Trying secure RFCOMM socket with advertised UUID $uuid for ${device.address}")
        socket = device.createRfcommSocketToServiceRecord(uuid)
        socket.connect()
        return socket
      } catch (error: Throwable) {
        Log.w(TAG, "Secure advertised UUID $uuid failed for ${device.address}: ${error.message}", error)
        closeQuietly(socket)
        if (firstError == null) {
          firstError = error
        }
      }

      try {
        Log.d(TAG, "Trying insecure RFCOMM socket with advertised UUID $uuid for ${device.address}")
        socket = device.createInsecureRfcommSocketToServiceRecord(uuid)
        socket.connect()
        return socket
      } catch (error: Throwable) {
        Log.w(TAG, "Insecure advertised UUID $uuid failed for ${device.address}: ${error.message}", error)
        closeQuietly(socket)
        if (firstError == null) {
          firstError = error
        }
      }
    }

    // Last resort: open RFCOMM channel 1 directly via the hidden createRfcommSocket(int) API.
    try {
      Log.d(TAG, "Trying reflection RFCOMM channel 1 for ${device.name ?: device.address} (${device.address})")
      val method = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
      socket = method.invoke(device, 1) as BluetoothSocket
      socket.connect()
      return socket
    } catch (error: Throwable) {
      Log.w(TAG, "Reflection RFCOMM socket failed for ${device.address}: ${error.message}", error)
      closeQuietly(socket)
      throw firstError ?: IOException("Bluetooth socket connection failed for ${device.address}")
    }
  }

  private fun closeQuietly(socket: BluetoothSocket?) {
    try {
      socket?.close()
    } catch (_: IOException) {
    }
  }

  /**
   * Prefers the adapter from the system BluetoothManager and falls back to the static default
   * adapter. A null result is reported by both callers as NO_BLUETOOTH.
   */
  private fun getBluetoothAdapter(): BluetoothAdapter? {
    val manager = reactCtx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    return manager?.adapter ?: BluetoothAdapter.getDefaultAdapter()
  }

  /**
   * BLUETOOTH_CONNECT is a runtime permission only from Android S on, so earlier versions count as
   * granted; the scan check below follows the same rule.
   */
  private fun hasBluetoothConnectPermission(): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      return true
    }
    return ContextCompat.checkSelfPermission(
      reactCtx,
      Manifest.permission.BLUETOOTH_CONNECT,
    ) == PackageManager.PERMISSION_GRANTED
  }

  private fun hasBluetoothScanPermission(): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      return true
    }
    return ContextCompat.checkSelfPermission(
      reactCtx,
      Manifest.permission.BLUETOOTH_SCAN,
    ) == PackageManager.PERMISSION_GRANTED
  }

  /**
   * An imaging major class returns true outright. Otherwise a lowercase substring match on the
   * name decides, and a nameless device that is not imaging gives false. Because it matches
   * substrings, a name such as Postbox counts as likely since it contains pos.
   */
  private fun isLikelyPrinter(device: BluetoothDevice): Boolean {
    val majorDeviceClass = device.bluetoothClass?.majorDeviceClass
    if (majorDeviceClass == BluetoothClass.Device.Major.IMAGING) {
      return true
    }

    val name = device.name?.lowercase()
    if (name != null) {
      return (
        name.contains("printer") ||
          name.contains("print") ||
          name.contains("pos") ||
          name.contains("epson") ||
          name.contains("star") ||
          name.contains("bixolon")
      )
    }

    return false
  }

  companion object {
    const val NAME = "BluetoothPrinterModule"
    private const val TAG = "BluetoothPrinterModule"
    private val SPP_UUID: UUID =
      UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
  }
}
