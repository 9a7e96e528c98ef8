/*
 * Connects JavaScript to USB signing sticks through the wormapi library, exposing stick discovery,
 * setup, admin and client management, and signed transactions as promise-returning bridge methods.
 * listSticks (or a detach) must run before anything else: it opens each permitted device and
 * caches the open store under its uppercase hex serial, and every other method looks the stick up
 * by that key and rejects with STICK_NOT_FOUND when it is absent. The two broadcast receivers,
 * registered by startTseListeners, turn USB permission answers and attach/detach broadcasts into
 * JS events; a detach also closes and forgets the cached store. adminLoggedIn is shared state:
 * adminLogin adds a serial, while every method that logs in for a single task logs out and removes
 * it again.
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
import android.provider.Settings
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.secureflashcard.wormapi.WormError
import com.secureflashcard.wormapi.WormException
import com.secureflashcard.wormapi.WormInformation
import com.secureflashcard.wormapi.WormInitializationState
import com.secureflashcard.wormapi.WormTransactionResponse
import com.secureflashcard.wormapi.WormUserId
import com.secureflashcard.wormapi.usb.WormStoreUsb
import com.secureflashcard.wormapi.usb.internal.TSEConstants
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * React-Native-Bridge für Swissbit WORM TSE (USB).
 *
 * JS-Seite ruft Methoden über NativeModules.TseModule.<method>(...) auf. Events
 * (USB-Permission, USB-Attach/Detach) gehen über DeviceEventEmitter
 * (NativeEventEmitter im JS).
 */
class TseModule(private val reactCtx: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactCtx) {

    companion object {
        /**
         * The same action string is the PendingIntent's action in the permission requests and the
         * filter of usbPermissionReceiver, so the two must stay equal for the answer to arrive.
         */
        private const val ACTION_USB_PERMISSION = "com.jalriza.cashbox.TSE_USB_PERMISSION"
    }

    /** Offene WormStoreUsb-Instanzen, keyed nach Seriennummer (hex, uppercase). */
    private val stores = ConcurrentHashMap<String, WormStoreUsb>()

    /** Mapping deviceName -> serial, damit wir nach DETACH wissen, welche Instanz wegfällt. */
    private val deviceNameToSerial = ConcurrentHashMap<String, String>()

    /** Set von serial-Schlüsseln, für die in dieser Session ein user_login(ADMIN) erfolgt ist. */
    private val adminLoggedIn: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /**
     * Diagnose-Flag: wenn true, werden native Ausführungszeiten (System.nanoTime)
     * in die Transaction-Antworten injiziert. Standardmäßig aus.
     */
    @Volatile
    private var diagnosticTimingEnabled: Boolean = false

    /**
     * Makes startTseListeners and stopTseListeners idempotent, so a second start does not register
     * the receivers twice and a stop without a start does not unregister.
     */
    private var receiversRegistered = false

    // ===== Broadcast Receivers =====

    private val usbPermissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Filters on the action explicitly, so only the answer to this module's own permission
            // request becomes an event.
            if (intent?.action != ACTION_USB_PERMISSION) return
            val device: UsbDevice? = getParcelableExtraCompat(
                intent,
                UsbManager.EXTRA_DEVICE,
                UsbDevice::class.java
            )
            // A missing extra counts as denied; JS receives the device name and this flag as
            // TSE_USB_PERMISSION.
            val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
            val params: WritableMap = Arguments.createMap()
            params.putString("deviceName", device?.deviceName)
            params.putBoolean("granted", granted)
            sendEvent("TSE_USB_PERMISSION", params)
        }
    }

    private val usbAttachDetachReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            // Only attach and detach are handled; any other action falls through the when and
            // emits nothing.
            when (action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    val device: UsbDevice? = getParcelableExtraCompat(
                        intent,
                        UsbManager.EXTRA_DEVICE,
                        UsbDevice::class.java
                    )
                    val params: WritableMap = Arguments.createMap()
                    params.putString("deviceName", device?.deviceName)
                    sendEvent("TSE_USB_ATTACHED", params)
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    val device: UsbDevice? = getParcelableExtraCompat(
                        intent,
                        UsbManager.EXTRA_DEVICE,
                        UsbDevice::class.java
                    )
                    // Offene Session schließen, falls deren Device weggefallen ist
                    val serial = deviceNameToSerial[device?.deviceName]
                    // Only a device that listSticks mapped to a serial has state here; in that
                    // case its store is closed, and the name mapping and admin flag are dropped,
                    // so later calls for that serial get STICK_NOT_FOUND until listSticks runs
                    // again. The detach event is emitted in both cases.
                    if (serial != null) {
                        stores.remove(serial)?.let { safeClose(it) }
                        deviceNameToSerial.remove(device?.deviceName)
                        adminLoggedIn.remove(serial)
                    }
                    val params: WritableMap = Arguments.createMap()
                    params.putString("deviceName", device?.deviceName)
                    sendEvent("TSE_USB_DETACHED", params)
                }
            }
        }
    }

    override fun initialize() {
        super.initialize()
    }

    @ReactMethod
    fun startTseListeners() {
        // The permission event for requestTseUsbPermission and the attach/detach events only reach
        // JS after this has been called.
        if (receiversRegistered) return

        val permFilter = IntentFilter(ACTION_USB_PERMISSION)
        // From API 33 a receiver must declare whether it is exported; RECEIVER_NOT_EXPORTED limits
        // it to broadcasts the system or this app sends, which covers the USB broadcasts and the
        // package-bound permission intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            reactCtx.registerReceiver(usbPermissionReceiver, permFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            reactCtx.registerReceiver(usbPermissionReceiver, permFilter)
        }

        val attachFilter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            reactCtx.registerReceiver(usbAttachDetachReceiver, attachFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            reactCtx.registerReceiver(usbAttachDetachReceiver, attachFilter)
        }

        receiversRegistered = true
    }

    @ReactMethod
    fun stopTseListeners() {
        if (!receiversRegistered) return
        // Each unregister is guarded separately, so a failure on the first still lets the second
        // run and the flag reset.
        try { reactCtx.unregisterReceiver(usbPermissionReceiver) } catch (_: Exception) {}
        try { reactCtx.unregisterReceiver(usbAttachDetachReceiver) } catch (_: Exception) {}
        receiversRegistered = false
    }

    override fun onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy()
        // On teardown the receivers are released as in stopTseListeners, then every cached store
        // is closed and the cache emptied.
        if (receiversRegistered) {
            try { reactCtx.unregisterReceiver(usbPermissionReceiver) } catch (_: Exception) {}
            try { reactCtx.unregisterReceiver(usbAttachDetachReceiver) } catch (_: Exception) {}
            receiversRegistered = false
        }
        // Alle WormStoreUsb-Instanzen schließen
        for (store in stores.values) {
            safeClose(store)
        }
        stores.clear()
    }

    /**
     * This name is the key JS uses under NativeModules, so it must match the JS side.
     */
    override fun getName(): String = "TseModule"

    // ============================================================
    // 1) listSticks
    // ============================================================

    @ReactMethod
    fun listSticks(promise: Promise) {
        // Builds one array entry per usable device: devices without permission get a small status
        // entry, devices that open and report info get the full info map, and anything else is
        // skipped.
        try {
            val usbManager = reactCtx.getSystemService(Context.USB_SERVICE) as UsbManager
            val devices = usbManager.deviceList.values
            val arr = Arguments.createArray()
            for (device in devices) {
                // Devices without permission are not opened, since opening needs the permission;
                // JS can use deviceName with the permission flow and then list again.
                if (!usbManager.hasPermission(device)) {
                    // Device gesehen, aber keine Berechtigung -> als permission_required markieren
                    val entry = Arguments.createMap()
                    entry.putString("deviceName", device.deviceName)
                    entry.putString("status", "permission_required")
                    entry.putInt("vendorId", device.vendorId)
                    entry.putInt("productId", device.productId)
                    arr.pushMap(entry)
                    continue
                }

                // Only WormException skips the device; any other exception from create aborts the
                // whole listing with LIST_STICKS_ERROR.
                val usb = try {
                    WormStoreUsb.create(device, usbManager)
                } catch (e: WormException) {
                    // Device ist evtl. kein TSE — ignorieren und weitermachen
                    continue
                }

                // An opened device whose info cannot be read is closed and left out the same way.
                val info = try {
                    usb.info().apply { read() }
                } catch (e: Exception) {
                    safeClose(usb)
                    continue
                }
                // The info object is closed in the finally, but the store itself stays open,
                // because it is now owned by the stores cache.
                try {
                    val serialBytes = info.tseSerialNumber()
                    val serialHex = bytesToHex(serialBytes)

                    // Im Cache halten
                    val existing = stores[serialHex]
                    // Each listing opens a fresh store, so a store already cached for the same
                    // serial is closed before it is replaced, leaving one open instance per
                    // serial.
                    if (existing != null && existing !== usb) {
                        safeClose(existing)
                    }
                    stores[serialHex] = usb
                    // Records which device name belongs to the serial so the detach receiver can
                    // find and close the right store.
                    deviceNameToSerial[device.deviceName] = serialHex

                    arr.pushMap(buildInfoMap(info, serialHex))
                } finally {
                    safeClose(info)
                }
            }
            // Resolves with an empty array when no device is attached.
            promise.resolve(arr)
        } catch (e: Exception) {
            promise.reject("LIST_STICKS_ERROR", e.message, e)
        }
    }

    /**
     * Fragt USB-Permission für das TSE-Gerät an, sofern noch nicht erteilt.
     */
    @ReactMethod
    fun requestTseUsbPermission(promise: Promise) {
        try {
            val usbManager = reactCtx.getSystemService(Context.USB_SERVICE) as UsbManager

            // TSE-Device suchen
            val candidates = usbManager.deviceList.values
            // Prefers the library's own device check, treating a throwing check as no match, and
            // falls back to a fixed vendor and product id pair; only the first match is used.
            val device = candidates.firstOrNull {
                try { TSEConstants.isTSEDevice(it) } catch (_: Throwable) { false }
            } ?: candidates.firstOrNull { it.vendorId == 0x1370 && it.productId == 0x0505 }

            if (device == null) {
                promise.reject("NO_TSE_DEVICE", "Kein Swissbit TSE-Gerät gefunden")
                return
            }

            // Resolves with a status string instead of a boolean: already_granted here, requested
            // below.
            if (usbManager.hasPermission(device)) {
                promise.resolve("already_granted")
                return
            }

            // Permission anfragen — Dialog nur wenn noch nicht akzeptiert
            val permissionIntent = PendingIntent.getBroadcast(
                reactCtx,
                0,
                Intent(ACTION_USB_PERMISSION).setPackage(reactCtx.packageName),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            )
            // The user's answer arrives asynchronously as the TSE_USB_PERMISSION event, not
            // through this promise, so startTseListeners must have run to receive it. setPackage
            // limits the broadcast to this app.
            usbManager.requestPermission(device, permissionIntent)
            promise.resolve("requested")
        } catch (e: Exception) {
            promise.reject("USB_PERMISSION_ERROR", e.message, e)
        }
    }

    // ============================================================
    // 2) stickDetails
    // ============================================================

    @ReactMethod
    fun stickDetails(serienNr: String, promise: Promise) {
        try {
            // Keys are uppercase hex, so a lowercase serial from JS such as "0afb" still finds the
            // store under "0AFB".
            val key = normalizeSerial(serienNr)
            val usb = stores[key]
            if (usb == null) {
                promise.reject(
                    "STICK_NOT_FOUND",
                    "Kein TSE mit Seriennr $serienNr gefunden oder keine Permission."
                )
                return
            }

            val info = usb.info()
            try {
                info.read()
                val map = buildInfoMap(info, key)
                // buildInfoMap already sets registeredClients; this adds the same count under a
                // second key.
                map.putInt("registeredClientsCount", info.registeredClients().toInt())
                promise.resolve(map)
            } finally {
                safeClose(info)
            }
        } catch (e: Exception) {
            promise.reject("STICK_DETAILS_ERROR", e.message, e)
        }
    }

    // ============================================================
    // 3) factoryReset
    //    usb.tse_factoryReset()
    // ============================================================

    @ReactMethod
    fun factoryReset(serienNr: String, promise: Promise) {
        try {
            // Runs the stick's factory reset and then resolves with freshly read info, so the
            // returned status reflects the reset state; a failure in either step rejects with
            // FACTORY_RESET_ERROR.
            val key = normalizeSerial(serienNr)
            val usb = stores[key]
            if (usb == null) {
                promise.reject("STICK_NOT_FOUND", "Kein TSE mit Seriennr $serienNr gefunden.")
                return
            }

            // ACHTUNG: destructive operation
            usb.tse_factoryReset()

            // Info nach Factory-Reset neu laden
            val info = usb.info()
            try {
                info.read()
                val map = buildInfoMap(info, key)
                promise.resolve(map)
            } finally {
                safeClose(info)
            }
        } catch (e: Exception) {
            promise.reject("FACTORY_RESET_ERROR", e.message, e)
        }
    }

    // ============================================================
    // 4) runSelfTest
    //    usb.tse_runSelfTest(clientId)
    //    Ergebnis wird als stick_details-kompatible Map zurückgegeben,
    //    ergänzt um selfTestClientId + selfTestJustRan.
    // ============================================================

    @ReactMethod
    fun runSelfTest(serienNr: String, clientId: String, promise: Promise) {
        try {
            val key = normalizeSerial(serienNr)
            val usb = stores[key]
            if (usb == null) {
                promise.reject("STICK_NOT_FOUND", "Kein TSE mit Seriennr $serienNr gefunden.")
                return
            }

            // Self-Test durchführen. Wir warten auf das Ergebnis (synchron).
            try {
                // The self-test runs synchronously on the bridge thread; its failure rejects here
                // with SELF_TEST_ERROR, and a later failure reading info reaches the outer catch
                // with the same code.
                usb.tse_runSelfTest(clientId)
            } catch (e: Exception) {
                promise.reject("SELF_TEST_ERROR", e.message, e)
                return
            }

            // Info nach Self-Test neu laden
            val info = usb.info()
            try {
                info.read()
                val map = buildInfoMap(info, key)
                map.putString("selfTestClientId", clientId)
                map.putBoolean("selfTestJustRan", true)
                promise.resolve(map)
            } finally {
                safeClose(info)
            }
        } catch (e: Exception) {
            promise.reject("SELF_TEST_ERROR", e.message, e)
        }
    }

    // ============================================================
    // 5) registerClient
    //    usb.user_login(WORM_USER_ADMIN, pin) -> usb.tse_registerClient(clientId)
    //    -> usb.user_logout(WORM_USER_ADMIN)
    // ============================================================

    @ReactMethod
    fun registerClient(serienNr: String, clientId: String, adminPin: String, promise: Promise) {
        try {
            val key = normalizeSerial(serienNr)
            // The admin login happens before the try, so a wrong PIN throws straight to the outer
            // catch as REGISTER_CLIENT_ERROR without attempting a logout.
            val usb = stores[key]
            if (usb == null) {
                promise.reject("STICK_NOT_FOUND", "Kein TSE mit Seriennr $serienNr gefunden.")
                return
            }

            // Admin-Login -> tse register client -> logout
            usb.user_login(WormUserId.WORM_USER_ADMIN, adminPin.toByteArray(Charsets.US_ASCII))
            try {
                usb.tse_registerClient(clientId)
                // The flag is set only for the duration of the call; the finally logs out and
                // removes it again, so after this method returns the serial is not in
                // adminLoggedIn, whether registration succeeded or not.
                adminLoggedIn.add(key)
            } finally {
                try {
                    usb.user_logout(WormUserId.WORM_USER_ADMIN)
                } catch (_: Exception) {
                    // Logout-Fehler ignorieren
                }
                // A failed logout is swallowed so the registration result or its original error is
                // what JS sees.
                adminLoggedIn.remove(key)
            }

            // Info zurückgeben
            val info = usb.info()
            try {
                info.read()
                promise.resolve(buildInfoMap(info, key))
            } finally {
                safeClose(info)
            }
        } catch (e: Exception) {
            promise.reject("REGISTER_CLIENT_ERROR", e.message, e)
        }
    }

    /**
     * Mirrors registerClient: admin login, deregistration, logout in a finally that also clears
     * the admin flag, then a fresh info map.
     */
    @ReactMethod
    fun deregisterClient(serienNr: String, clientId: String, adminPin: String, promise: Promise) {
        try {
            val key = normalizeSerial(serienNr)
            val usb = stores[key]
            if (usb == null) {
                promise.reject("STICK_NOT_FOUND", "Kein TSE mit Seriennr $serienNr gefunden.")
                return
            }
            // A login failure throws before the try and is reported as DEREGISTER_CLIENT_ERROR.
            usb.user_login(WormUserId.WORM_USER_ADMIN, adminPin.toByteArray(Charsets.US_ASCII))
            try {
                usb.tse_deregisterClient(clientId)
                adminLoggedIn.add(key)
            } finally {
                try { usb.user_logout(WormUserId.WORM_USER_ADMIN) } catch (_: Exception) {}
                adminLoggedIn.remove(key)
            }
            val info = usb.info()
            try {
                info.read()
                promise.resolve(buildInfoMap(info, key))
            } finally {
                safeClose(info)
            }
        } catch (e: Exception) {
            promise.reject("DEREGISTER_CLIENT_ERROR", e.message, e)
        }
    }

    /**
     * Derives a client id from device data: the Android ID, else the device model, else a fixed
     * word.
     */
    @ReactMethod
    fun getDefaultClientId(promise: Promise) {
        try {
            val androidId = try {
                Settings.Secure.getString(reactCtx.contentResolver, Settings.Secure.ANDROID_ID)
            } catch (_: Exception) { null }
            val seed = androidId ?: android.os.Build.MODEL ?: "android"
            // Uppercases and strips everything but A to Z and digits, e.g. a seed "ab-12:cd"
            // becomes "AB12CD" and the result "A-AB12CD".
            val cleaned = seed.uppercase(Locale.US).replace(Regex("[^A-Z0-9]"), "")
            // Caps the cleaned part at 24 characters, so the full id has at most 26 including the
            // "A-" prefix.
            val short = if (cleaned.length > 24) cleaned.substring(0, 24) else cleaned
            promise.resolve("A-$short")
        } catch (e: Exception) {
            promise.reject("CLIENT_ID_ERROR", e.message, e)
        }
    }

    /**
     * Brings a stick to a usable state in order: optional factory reset, a self-test to detect
     * whether setup is needed, setup if so, then setting the clock with the admin PIN, and finally
     * returning fresh info.
     */
    @ReactMethod
    fun setupStick(
        serienNr: String,
        clientId: String,
        credentialSeed: String,
        puk: String,
        adminPin: String,
        timeAdminPin: String,
        doFactoryReset: Boolean,
        promise: Promise
    ) {
        try {
            val key = normalizeSerial(serienNr)
            val usb = stores[key]
            if (usb == null) {
                promise.reject("STICK_NOT_FOUND", "Kein TSE mit Seriennr $serienNr gefunden.")
                return
            }

            // Reset errors are ignored here, so the flow continues with whatever state the stick
            // is in.
            if (doFactoryReset) {
                try { usb.tse_factoryReset() } catch (_: Exception) {}
            }

            // Init-Status prüfen: Self-Test wirft WORM_ERROR_CLIENT_NOT_REGISTERED
            // wenn der Stick noch nicht initialisiert ist.
            var needsSetup = false
            // The self-test doubles as an initialization probe: WORM_ERROR_CLIENT_NOT_REGISTERED
            // means setup is required, any other WormException rejects as SELF_TEST_ERROR, and a
            // non-Worm exception reaches the outer catch as SETUP_STICK_ERROR.
            try {
                usb.tse_runSelfTest(clientId)
            } catch (e: WormException) {
                if (e.error() == WormError.WORM_ERROR_CLIENT_NOT_REGISTERED) {
                    needsSetup = true
                } else {
                    promise.reject("SELF_TEST_ERROR", e.message, e)
                    return
                }
            }

            if (needsSetup) {
                // An empty time admin PIN falls back to the admin PIN, so callers may pass "" to
                // use one PIN for both roles.
                val effectiveTimeAdmin = if (timeAdminPin.isNotEmpty()) timeAdminPin else adminPin
                try {
                    // All secrets are sent as US-ASCII bytes; characters outside ASCII are
                    // replaced by the encoder rather than rejected.
                    usb.tse_setup(
                        credentialSeed.toByteArray(Charsets.US_ASCII),
                        puk.toByteArray(Charsets.US_ASCII),
                        adminPin.toByteArray(Charsets.US_ASCII),
                        effectiveTimeAdmin.toByteArray(Charsets.US_ASCII),
                        clientId
                    )
                } catch (e: Exception) {
                    promise.reject("TSE_SETUP_ERROR", e.message, e)
                    return
                }
            }

            // Uhrzeit setzen (Admin-PIN)
            try {
                // Unlike the other admin methods, the login is inside the try here, so the finally
                // runs a logout attempt even when the login itself fails; the error then reaches
                // the outer catch.
                usb.user_login(WormUserId.WORM_USER_ADMIN, adminPin.toByteArray(Charsets.US_ASCII))
                // The stick's clock is set in whole seconds since the Unix epoch, e.g.
                // 1700000000123 ms becomes 1700000000.
                usb.tse_updateTime(System.currentTimeMillis() / 1000L)
                adminLoggedIn.add(key)
            } finally {
                try { usb.user_logout(WormUserId.WORM_USER_ADMIN) } catch (_: Exception) {}
                adminLoggedIn.remove(key)
            }

            val info = usb.info()
            try {
                info.read()
                promise.resolve(buildInfoMap(info, key))
            } finally {
                safeClose(info)
            }
        } catch (e: Exception) {
            promise.reject("SETUP_STICK_ERROR", e.message, e)
        }
    }

    /**
     * Logs in as admin, sets the stick clock to the current epoch seconds, resolves with fresh
     * info, and logs out again in the finally.
     */
    @ReactMethod
    fun updateTimeNow(serienNr: String, adminPin: String, promise: Promise) {
        try {
            val key = normalizeSerial(serienNr)
            val usb = stores[key]
            if (usb == null) {
                promise.reject("STICK_NOT_FOUND", "Kein TSE mit Seriennr $serienNr gefunden.")
                return
            }
            // A login failure skips the finally and rejects as UPDATE_TIME_ERROR.
            usb.user_login(WormUserId.WORM_USER_ADMIN, adminPin.toByteArray(Charsets.US_ASCII))
            try {
                usb.tse_updateTime(System.currentTimeMillis() / 1000L)
                val info = usb.info()
                try {
                    info.read()
                    promise.resolve(buildInfoMap(info, key))
                } finally {
                    safeClose(info)
                }
                // Reached only after the promise was resolved; the finally below removes the flag
                // again right away.
                adminLoggedIn.add(key)
            } finally {
                try { usb.user_logout(WormUserId.WORM_USER_ADMIN) } catch (_: Exception) {}
                adminLoggedIn.remove(key)
            }
        } catch (e: Exception) {
            promise.reject("UPDATE_TIME_ERROR", e.message, e)
        }
    }

    /**
     * Lists the client ids registered on the stick, as strings.
     */
    @ReactMethod
    fun listStickCashboxes(serienNr: String, promise: Promise) {
        try {
            val key = normalizeSerial(serienNr)
            val usb = stores[key]
            if (usb == null) {
                promise.reject("STICK_NOT_FOUND", "Kein TSE mit Seriennr $serienNr gefunden.")
                return
            }
            // Only passes after adminLogin, because every other admin method removes the flag
            // before it returns; a detach also clears it.
            if (!adminLoggedIn.contains(key)) {
                promise.reject("ADMIN_LOGIN_REQUIRED", "Admin login required to list registered clients")
                return
            }
            val clients = usb.tse_listRegisteredClients()
            val arr = Arguments.createArray()
            for (c in clients) arr.pushString(c)
            promise.resolve(arr)
        } catch (e: Exception) {
            promise.reject("LIST_CASHBOXES_ERROR", e.message, e)
        }
    }

    /**
     * Answers from the module's adminLoggedIn set only, without asking the stick.
     */
    @ReactMethod
    fun isAdminLoggedIn(serienNr: String, promise: Promise) {
        try {
            val key = normalizeSerial(serienNr)
            if (!stores.containsKey(key)) {
                promise.reject("STICK_NOT_FOUND", "Kein TSE mit Seriennr $serienNr gefunden.")
                return
            }
            promise.resolve(adminLoggedIn.contains(key))
        } catch (e: Exception) {
            promise.reject("ADMIN_STATE_ERROR", e.message, e)
        }
    }

    /**
     * The only method that leaves the admin logged in: there is no logout here, and the flag stays
     * set until a detach or until another admin method's finally removes it, which also logs the
     * admin out on the stick.
     */
    @ReactMethod
    fun adminLogin(serienNr: String, adminPin: String, promise: Promise) {
        try {
            val key = normalizeSerial(serienNr)
            val usb = stores[key]
            if (usb == null) {
                promise.reject("STICK_NOT_FOUND", "Kein TSE mit Seriennr $serienNr gefunden.")
                return
            }
            usb.user_login(WormUserId.WORM_USER_ADMIN, adminPin.toByteArray(Charsets.US_ASCII))
            adminLoggedIn.add(key)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ADMIN_LOGIN_ERROR", e.message, e)
        }
    }

    // ============================================================
    // Transaction API
    //    processData kommt als HEX-String und wird vor dem Aufruf
    //    des SDK in Bytes umgewandelt.
    // ============================================================

    @ReactMethod
    fun setDiagnosticTiming(enabled: Boolean) {
        // The field is volatile, so the new value is visible to the bridge thread that runs the
        // transaction methods.
        diagnosticTimingEnabled = enabled
    }

    /**
     * Starts a transaction for the client and resolves with the response map, whose
     * transactionNumber is what transactionUpdate and transactionFinish take back as txNumber.
     */
    @ReactMethod
    fun transactionStart(
        serienNr: String,
        clientId: String,
        processDataHex: String,
        processType: String,
        promise: Promise
    ) {
        try {
            val key = normalizeSerial(serienNr)
            val usb = stores[key]
            if (usb == null) {
                promise.reject("STICK_NOT_FOUND", "Kein TSE mit Seriennr $serienNr gefunden.")
                return
            }
            // Non-hex characters are dropped first, so "0a fb" and "0AFB" give the same two bytes.
            val processData = hexToBytes(processDataHex)
            // 0 means timing is off; the check below uses it to decide whether to measure and
            // report.
            val startNs = if (diagnosticTimingEnabled) System.nanoTime() else 0L
            var resp: WormTransactionResponse? = null
            try {
                // The measured time covers only this SDK call, not the map conversion or the
                // bridge.
                resp = usb.transaction_start(clientId, processData, processType)
                val nativeDurMs = if (startNs != 0L) (System.nanoTime() - startNs) / 1_000_000.0 else 0.0
                // The response is copied into a map before the finally closes it, so the map does
                // not depend on the closed response.
                val map = transactionResponseToMap(resp!!)
                if (startNs != 0L) map.putDouble("_diagnostic_native_duration_ms", nativeDurMs)
                promise.resolve(map)
            } finally {
                // If transaction_start throws, resp is still null and safeClose does nothing; the
                // error rejects as TSE_TX_START_ERROR.
                safeClose(resp)
            }
        } catch (e: Exception) {
            promise.reject("TSE_TX_START_ERROR", e.message, e)
        }
    }

    /**
     * Same flow as transactionStart for an open transaction; JS numbers arrive as Double, so
     * txNumber is truncated to Long before the call.
     */
    @ReactMethod
    fun transactionUpdate(
        serienNr: String,
        clientId: String,
        txNumber: Double,
        processDataHex: String,
        processType: String,
        promise: Promise
    ) {
        try {
            val key = normalizeSerial(serienNr)
            val usb = stores[key]
            if (usb == null) {
                promise.reject("STICK_NOT_FOUND", "Kein TSE mit Seriennr $serienNr gefunden.")
                return
            }
            val processData = hexToBytes(processDataHex)
            val startNs = if (diagnosticTimingEnabled) System.nanoTime() else 0L
            var resp: WormTransactionResponse? = null
            try {
                resp = usb.transaction_update(clientId, txNumber.toLong(), processData, processType)
                val nativeDurMs = if (startNs != 0L) (System.nanoTime() - startNs) / 1_000_000.0 else 0.0
                val map = transactionResponseToMap(resp!!)
                if (startNs != 0L) map.putDouble("_diagnostic_native_duration_ms", nativeDurMs)
                promise.resolve(map)
            } finally {
                safeClose(resp)
            }
        } catch (e: Exception) {
            promise.reject("TSE_TX_UPDATE_ERROR", e.message, e)
        }
    }

    /**
     * Same flow as transactionUpdate, but ends the transaction identified by txNumber; its
     * response carries the final signature and counter.
     */
    @ReactMethod
    fun transactionFinish(
        serienNr: String,
        clientId: String,
        txNumber: Double,
        processDataHex: String,
        processType: String,
        promise: Promise
    ) {
        try {
            val key = normalizeSerial(serienNr)
            val usb = stores[key]
            if (usb == null) {
                promise.reject("STICK_NOT_FOUND", "Kein TSE mit Seriennr $serienNr gefunden.")
                return
            }
            val processData = hexToBytes(processDataHex)
            val startNs = if (diagnosticTimingEnabled) System.nanoTime() else 0L
            var resp: WormTransactionResponse? = null
            try {
                resp = usb.transaction_finish(clientId, txNumber.toLong(), processData, processType)
                val nativeDurMs = if (startNs != 0L) (System.nanoTime() - startNs) / 1_000_000.0 else 0.0
                val map = transactionResponseToMap(resp!!)
                if (startNs != 0L) map.putDouble("_diagnostic_native_duration_ms", nativeDurMs)
                promise.resolve(map)
            } finally {
                safeClose(resp)
            }
        } catch (e: Exception) {
            promise.reject("TSE_TX_FINISH_ERROR", e.message, e)
        }
    }

    /**
     * Returns the stick's certificate bytes as a Base64 string.
     */
    @ReactMethod
    fun getLogMessageCertificate(serienNr: String, promise: Promise) {
        try {
            val key = normalizeSerial(serienNr)
            val usb = stores[key]
            if (usb == null) {
                promise.reject("STICK_NOT_FOUND", "Kein TSE mit Seriennr $serienNr gefunden.")
                return
            }
            val cert = usb.getLogMessageCertificate()
            // NO_WRAP yields one line without line breaks, suited to JSON or storage.
            promise.resolve(Base64.encodeToString(cert, Base64.NO_WRAP))
        } catch (e: Exception) {
            promise.reject("TSE_CERT_ERROR", e.message, e)
        }
    }

    /**
     * Extrahiert den öffentlichen Schlüssel (Base64, DER/SubjectPublicKeyInfo)
     * aus dem X.509-Zertifikat des Sticks.
     */
    @ReactMethod
    fun getPublicKeyBase64(serienNr: String, promise: Promise) {
        try {
            val key = normalizeSerial(serienNr)
            val usb = stores[key]
            if (usb == null) {
                promise.reject("STICK_NOT_FOUND", "Kein TSE mit Seriennr $serienNr gefunden.")
                return
            }
            val cert = usb.getLogMessageCertificate()
            // Parses the stick certificate with the standard Java X.509 factory; bytes that are
            // not a certificate throw and reject as TSE_PUBLIC_KEY_ERROR.
            val cf = java.security.cert.CertificateFactory.getInstance("X.509")
            val x509 = cf.generateCertificate(java.io.ByteArrayInputStream(cert))
                    as java.security.cert.X509Certificate
            val publicKeyDer = x509.publicKey?.encoded
            // A key without an encoding gives null here and is rejected with its own code instead
            // of resolving an empty string.
            if (publicKeyDer == null) {
                promise.reject("NO_PUBLIC_KEY", "Öffentlicher Schlüssel konnte nicht aus dem Zertifikat extrahiert werden")
                return
            }
            promise.resolve(Base64.encodeToString(publicKeyDer, Base64.NO_WRAP))
        } catch (e: Exception) {
            promise.reject("TSE_PUBLIC_KEY_ERROR", e.message, e)
        }
    }

    // ===== Hilfsmethoden =====

    private fun transactionResponseToMap(resp: WormTransactionResponse): WritableMap {
        // Long values become Double because the bridge map has no long type; values up to 2^53
        // stay exact. Byte fields become uppercase hex, matching the serial format used as cache
        // key.
        val map = Arguments.createMap()
        map.putDouble("logTime", resp.logTime().toDouble())
        map.putString("serialNumber", bytesToHex(resp.serialNumber()))
        map.putDouble("signatureCounter", resp.signatureCounter().toDouble())
        map.putString("signature", bytesToHex(resp.signature()))
        map.putDouble("transactionNumber", resp.transactionNumber().toDouble())
        return map
    }

    /**
     * Builds the common info map returned by listing, details, reset, self-test, client and setup
     * methods; info must already have been read. Counts pass through toInt and versions through
     * versionToString.
     */
    private fun buildInfoMap(info: WormInformation, serialHex: String): WritableMap {
        val m = Arguments.createMap()
        m.putString("serialNumber", serialHex)
        m.putBoolean("developmentFirmware", info.isDevelopmentFirmware())
        m.putInt("maxSignatures", info.maxSignatures().toInt())
        m.putInt("createdSignatures", info.createdSignatures().toInt())
        m.putInt("remainingSignatures", info.remainingSignatures().toInt())
        m.putInt("maxRegisteredClients", info.maxRegisteredClients().toInt())
        m.putInt("registeredClients", info.registeredClients().toInt())
        m.putInt("maxStartedTransactions", info.maxStartedTransactions().toInt())
        m.putInt("startedTransactions", info.startedTransactions().toInt())
        m.putBoolean("hasValidTime", info.hasValidTime())
        m.putBoolean("hasPassedSelfTest", info.hasPassedSelfTest())
        m.putString("formFactor", info.formFactor())
        m.putString("initializationState", info.initializationState().name)

        // status aus Self-Test und Initialisierungszustand ableiten
        val status = deriveStatus(info)
        // status combines self-test and initialization, see deriveStatus; initializationState
        // above carries the raw enum name.
        m.putString("status", status)

        // Passed as Double for the same bridge reason as the transaction fields.
        m.putDouble("certificateExpiration", info.certificateExpirationDate().toDouble())

        // Version-Strings zusammensetzen, z.B. "1.12.3"
        m.putString("softwareVersionRaw", versionToString(info.softwareVersion()))
        m.putString("hardwareVersionRaw", versionToString(info.hardwareVersion()))

        m.putString("type", if (info.isDevelopmentFirmware()) "DEV" else "PRODUCTION")

        return m
    }

    /**
     * A failed self-test outranks the initialization state, so an initialized stick that has not
     * passed its self-test still reports "fehlerhaft"; any state not listed maps to "unknown".
     */
    private fun deriveStatus(info: WormInformation): String {
        if (!info.hasPassedSelfTest()) return "fehlerhaft"
        return when (info.initializationState()) {
            WormInitializationState.WORM_INIT_UNINITIALIZED -> "uninitialized"
            WormInitializationState.WORM_INIT_INITIALIZED -> "ready"
            WormInitializationState.WORM_INIT_DECOMMISSIONED -> "decommissioned"
            else -> "unknown"
        }
    }

    /**
     * Splits a packed version into 16-bit major, 8-bit minor and 8-bit patch, e.g. 0x010C03 gives
     * major 1, minor 0x0C = 12, patch 3, i.e. "1.12.3".
     */
    private fun versionToString(v: Long): String {
        val major = (v shr 16) and 0xFFFF
        val minor = (v shr 8) and 0xFF
        val patch = v and 0xFF
        return "$major.$minor.$patch"
    }

    private fun bytesToHex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // A Byte formatted with %02X prints its unsigned value, so -5 gives "FB"; [0x0A, 0xFB]
            // becomes "0AFB".
            sb.append(String.format(Locale.US, "%02X", b))
        }
        return sb.toString()
    }

    private fun hexToBytes(hex: String): ByteArray {
        // Only hex digits survive, so separators, spaces or a prefix such as "0x" do not break
        // parsing; note the "x" is removed but the "0" is kept as a digit.
        val clean = hex.replace(Regex("[^0-9A-Fa-f]"), "")
        val out = ByteArray(clean.length / 2)
        var i = 0
        while (i < clean.length) {
            // Each pair becomes one byte, high digit shifted by four: "FB" gives 15·16 + 11 = 251,
            // stored as the byte -5. An odd digit count makes the last pair index past the end and
            // throw, which the calling method rejects.
            out[i / 2] = ((Character.digit(clean[i], 16) shl 4) +
                          Character.digit(clean[i + 1], 16)).toByte()
            i += 2
        }
        return out
    }

    /**
     * Uppercasing is all the matching needs, since cache keys come from bytesToHex and are already
     * uppercase; whitespace or separators in the input are not removed.
     */
    private fun normalizeSerial(serial: String): String = serial.uppercase(Locale.US)

    /**
     * API 33 added a typed getParcelableExtra; older versions only have the untyped one, whose
     * deprecation is suppressed and whose result is cast unchecked to T.
     */
    @Suppress("DEPRECATION")
    private fun <T : android.os.Parcelable> getParcelableExtraCompat(
        intent: Intent?,
        key: String,
        clazz: Class<T>
    ): T? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent?.getParcelableExtra(key, clazz)
        } else {
            intent?.getParcelableExtra(key) as T?
        }
    }

    /**
     * Same request as requestTseUsbPermission for a given device: nothing is sent when permission
     * exists, and a failing request is swallowed, so the caller learns the outcome only through
     * the TSE_USB_PERMISSION event.
     */
    private fun requestUsbPermission(usbManager: UsbManager, device: UsbDevice) {
        if (usbManager.hasPermission(device)) return
        // Mutable, because the system fills in the device and the answer.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE
        } else {
            0
        }
        // Request code 0 with the same intent means each call reuses one PendingIntent for this
        // action and package.
        val pi = PendingIntent.getBroadcast(
            reactCtx, 0,
            Intent(ACTION_USB_PERMISSION).setPackage(reactCtx.packageName), flags
        )
        try {
            usbManager.requestPermission(device, pi)
        } catch (_: Exception) {}
    }

    /**
     * Emits on the global device event emitter that NativeEventEmitter listens to on the JS side.
     */
    private fun sendEvent(event: String, params: WritableMap) {
        reactCtx
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(event, params)
    }

    /**
     * Closing errors are swallowed so cleanup in finally blocks and receivers never replaces the
     * real result or error; a null argument is ignored.
     */
    private fun safeClose(closeable: AutoCloseable?) {
        try {
            closeable?.close()
        } catch (_: Exception) {
        }
    }

    // NativeEventEmitter Support (für JS-Seite)
    @ReactMethod
    fun addListener(eventName: String) {
        // no-op, benötigt für RN NativeEventEmitter
    }

    /**
     * Like addListener, present only so NativeEventEmitter on the JS side finds the method; the
     * count is ignored.
     */
    @ReactMethod
    fun removeListeners(count: Double) {
        // no-op
    }
}
