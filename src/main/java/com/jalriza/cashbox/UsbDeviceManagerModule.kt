/*
 * Bridges Android USB host access to React Native JavaScript: the exposed methods list attached
 * devices, look for a device with vendor ID 0x096E and obtain the user's permission to use it.
 * Permission is granted asynchronously: requestPermissionForDevice parks the JS promise in
 * pendingPromise and asks the system, and usbReceiver settles and clears that promise when the
 * answer broadcast arrives, so only one request can be open at a time. A second receiver,
 * registered in init for the module's whole life, forwards attach and detach broadcasts to JS as
 * device events. Both receivers are unregistered in onCatalystInstanceDestroy, and device IDs
 * always travel as four-digit lowercase hex strings.
 */
package com.jalriza.cashbox

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class UsbDeviceManagerModule(reactContext: ReactApplicationContext) :
        ReactContextBaseJavaModule(reactContext) {

    /**
     * Custom action shared by the PendingIntent built in requestPermissionForDevice and the filter
     * registered in init; both must use this exact string or the answer never reaches usbReceiver.
     */
    private val ACTION_USB_PERMISSION = "com.jalriza.cashbox.USB_PERMISSION"
    /**
     * Promise of the one outstanding permission request; non-null means a request is in flight, so
     * further requests are rejected with PERMISSION_PENDING. It is set and cleared together with
     * pendingDevice.
     */
    private var pendingPromise: Promise? = null
    private var pendingDevice: UsbDevice? = null

    private val usbReceiver =
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // The filter admits only this action, and the check keeps the receiver from
                    // acting on any other intent it might be handed.
                    if (ACTION_USB_PERMISSION == intent.action) {
                        synchronized(this) {
                            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)

                            // The system puts the user's decision in EXTRA_PERMISSION_GRANTED; a
                            // missing extra is read as false and handled as a denial.
                            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                                device?.let {
                                    val deviceInfo =
                                            WritableNativeMap().apply {
                                                // Zero-padded hex, for example vendorId 0x096E
                                                // becomes "096e" and productId 1 becomes "0001";
                                                // checkTseDevice, getConnectedDevices and
                                                // emitDeviceEvent use the same format.
                                                putString(
                                                        "vendorId",
                                                        String.format("%04x", it.vendorId)
                                                )
                                                putString(
                                                        "productId",
                                                        String.format("%04x", it.productId)
                                                )
                                                putString("productName", it.productName)
                                                putString("deviceName", it.deviceName)
                                                putString("manufacturerName", it.manufacturerName)
                                                putString("serialNumber", it.serialNumber)
                                            }
                                    pendingPromise?.resolve(deviceInfo)
                                }
                            } else {
                                pendingPromise?.reject(
                                        "PERMISSION_DENIED",
                                        "Berechtigung für USB-Gerät wurde verweigert"
                                )
                            }
                            // Cleared after either outcome so the next call to
                            // requestPermissionForDevice is accepted instead of being rejected as
                            // pending.
                            pendingPromise = null
                            pendingDevice = null
                        }
                    }
                }
            }

    private val attachDetachReceiver =
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // Only these two actions are in this receiver's filter; an intent without a
                    // device extra produces no event.
                    when (intent.action) {
                        UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                            device?.let { emitDeviceEvent("UsbDeviceAttached", it) }
                        }
                        UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                            device?.let { emitDeviceEvent("UsbDeviceDetached", it) }
                        }
                    }
                }
            }

    init {
        val filter = IntentFilter(ACTION_USB_PERMISSION)
        // From Android 13 (TIRAMISU) the overload taking an export flag is used; the permission
        // receiver is registered not exported because its broadcast comes from this app's own
        // PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            reactContext.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            reactContext.registerReceiver(usbReceiver, filter)
        }

        // Filter für USB Attach/Detach registrieren
        val filterAttachDetach =
                IntentFilter().apply {
                    addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                    addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
                }
        // Attach and detach broadcasts are sent by the system, so this receiver is registered with
        // RECEIVER_EXPORTED on Android 13 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            reactContext.registerReceiver(
                    attachDetachReceiver,
                    filterAttachDetach,
                    Context.RECEIVER_EXPORTED
            )
        } else {
            reactContext.registerReceiver(attachDetachReceiver, filterAttachDetach)
        }
    }

    /**
     * JavaScript reaches this module under this name, as NativeModules.UsbDeviceManager.
     */
    override fun getName(): String = "UsbDeviceManager"

    /** Prüft ob ein TSE-Gerät angeschlossen ist und fordert ggf. die Berechtigung an */
    @ReactMethod
    fun checkTseDevice(promise: Promise) {
        try {
            // The cast is nullable so that a missing USB service is answered with
            // USB_NOT_AVAILABLE instead of an exception.
            val usbManager = reactApplicationContext.getSystemService(Context.USB_SERVICE) as UsbManager?
            if (usbManager == null) {
                promise.reject("USB_NOT_AVAILABLE", "USB Manager nicht verfügbar")
                return
            }

            // deviceList maps device names to attached devices; an empty map, or one with no
            // matching vendor, ends in resolve(null) rather than a rejection.
            val deviceList = usbManager.deviceList

            // Suche nach 0x096E Vendor ID
            for (device in deviceList.values) {
                // Only the first matching device the map yields is handled, because of the return
                // below; any further matches are ignored.
                if (device.vendorId == 0x096E) {
                    // TSE-Gerät gefunden, prüfe Berechtigung
                    if (usbManager.hasPermission(device)) {
                        // Bereits berechtigt, gib Gerätedaten zurück
                        val deviceInfo = WritableNativeMap().apply {
                            putString("vendorId", String.format("%04x", device.vendorId))
                            putString("productId", String.format("%04x", device.productId))
                            putString("productName", device.productName)
                            putString("deviceName", device.deviceName)
                            putString("manufacturerName", device.manufacturerName)
                            putString("serialNumber", device.serialNumber)
                        }
                        promise.resolve(deviceInfo)
                    } else {
                        // Keine Berechtigung, fordere an
                        requestPermissionForDevice(device, promise)
                    }
                    // Returns in both branches: when permission is missing, the promise now
                    // belongs to requestPermissionForDevice, which rejects it or parks it for
                    // usbReceiver.
                    return
                }
            }

            // Kein TSE-Gerät gefunden
            promise.resolve(null)
        } catch (e: Exception) {
            // Exceptions from requestPermissionForDevice also end up here, since it runs inside
            // this try.
            promise.reject("USB_ERROR", "Fehler beim Prüfen der TSE-Geräte: ${e.message}")
        }
    }

    /** Fordert die Berechtigung für das erste gefundene TSE-Gerät an. */
    @ReactMethod
    fun requestUsbPermission(promise: Promise) {
        try {
            val usbManager = reactApplicationContext.getSystemService(Context.USB_SERVICE) as UsbManager?
            if (usbManager == null) {
                promise.reject("USB_NOT_AVAILABLE", "USB Manager nicht verfügbar")
                return
            }

            val deviceList = usbManager.deviceList

            // Suche nach 0x096E Vendor ID
            for (device in deviceList.values) {
                if (device.vendorId == 0x096E) {
                    // Unlike checkTseDevice, this never checks hasPermission first and always goes
                    // through the system request.
                    requestPermissionForDevice(device, promise)
                    return
                }
            }

            // Here no match is a rejection, whereas checkTseDevice resolves with null in the same
            // case.
            promise.reject("NO_TSE_DEVICE", "Kein TSE-Gerät gefunden")
        } catch (e: Exception) {
            promise.reject("USB_ERROR", "Fehler beim Anfordern der USB-Berechtigung: ${e.message}")
        }
    }

    private fun requestPermissionForDevice(device: UsbDevice, promise: Promise) {
            // Non-null cast: a missing service throws before any pending state is stored, and both
            // callers catch it and reject with USB_ERROR.
            val usbManager =
                    reactApplicationContext.getSystemService(Context.USB_SERVICE) as UsbManager

            // Stored before requestPermission because the result arrives later as a broadcast to
            // usbReceiver, which settles this promise. Only one request is held at a time, so a
            // second one while the first is pending is rejected rather than overwriting it.
            if (pendingPromise != null) {
                promise.reject("PERMISSION_PENDING", "Eine USB-Berechtigungsanfrage läuft bereits")
                return
            }
            pendingPromise = promise
            pendingDevice = device

            // The intent is bound to this package so the broadcast reaches only this app, matching
            // the non-exported usbReceiver. Request code 0 with FLAG_UPDATE_CURRENT reuses one
            // PendingIntent for every request. It is mutable on Android 12 and later, which require
            // a mutability flag, because the system fills in the device and the answer.
            val permissionIntent =
                    PendingIntent.getBroadcast(
                            reactApplicationContext,
                            0,
                            Intent(ACTION_USB_PERMISSION).setPackage(reactApplicationContext.packageName),
                            PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                    )

            // The call returns at once; the outcome arrives only later through the broadcast to
            // usbReceiver.
            usbManager.requestPermission(device, permissionIntent)
    }

    /** Holt ein Liste aller angeschlossenen USB-Geräte */
    @ReactMethod
    fun getConnectedDevices(promise: Promise) {
        try {
            val usbManager = reactApplicationContext.getSystemService(Context.USB_SERVICE) as UsbManager?
            if (usbManager == null) {
                promise.reject("USB_NOT_AVAILABLE", "USB Manager nicht verfügbar")
                return
            }

            val deviceList = usbManager.deviceList
            val devices = WritableNativeArray()

            // Every attached device is listed, not only those with vendor ID 0x096E.
            for (device in deviceList.values) {
                val deviceInfo =
                        WritableNativeMap().apply {
                            putString("vendorId", String.format("%04x", device.vendorId))
                            putString("productId", String.format("%04x", device.productId))
                            putString("deviceName", device.deviceName)
                            putBoolean(
                                    "hasPermission",
                                    usbManager.hasPermission(device)
                            )
                        }
                // Name, manufacturer and serial are added only with permission; on Android 10 and
                // later reading the serial of a device without permission throws
                // SecurityException, which the catch would turn into USB_ERROR for the whole list.
                if (usbManager.hasPermission(device)) {
                    deviceInfo.putString("productName", device.productName)
                    deviceInfo.putString("manufacturerName", device.manufacturerName)
                    deviceInfo.putString("serialNumber", device.serialNumber)
                }
                devices.pushMap(deviceInfo)
            }

            promise.resolve(devices)
        } catch (e: Exception) {
            promise.reject("USB_ERROR", "Fehler beim Abrufen der USB-Geräte: ${e.message}")
        }
    }

    /**
     * Runs when the React instance is torn down; unregisterReceiver throws for a receiver that is
     * not registered, and each call has its own try so a failure on the first still unregisters
     * the second.
     */
    override fun onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy()
        try {
            reactApplicationContext.unregisterReceiver(usbReceiver)
        } catch (e: Exception) {
            // Receiver war nicht registriert
        }
        try {
            reactApplicationContext.unregisterReceiver(attachDetachReceiver)
        } catch (e: Exception) {
            // Receiver war nicht registriert
        }
    }

    /**
     * Sends only fields that can be read without permission; hasPermission is false when the USB
     * service is unavailable.
     */
    private fun emitDeviceEvent(eventName: String, device: UsbDevice) {
        val usbManager =
                reactApplicationContext.getSystemService(Context.USB_SERVICE) as UsbManager?
        val deviceInfo =
                WritableNativeMap().apply {
                    putString("vendorId", String.format("%04x", device.vendorId))
                    putString("productId", String.format("%04x", device.productId))
                    putString("deviceName", device.deviceName)
                    putBoolean(
                            "hasPermission",
                            usbManager != null && usbManager.hasPermission(device)
                    )
                }
        // The event goes out through the JS RCTDeviceEventEmitter, so JavaScript listeners must
        // subscribe to exactly UsbDeviceAttached and UsbDeviceDetached.
        reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, deviceInfo)
    }
}
