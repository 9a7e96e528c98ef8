/*
 * Exposes a USB-attached WORM signing device to React Native JavaScript as the native module
 * TseBridge, and most calls are answered through a Promise. Opening runs in this order: a USB
 * lookup, then an Android permission request if one is needed, then DefaultWormStoreUsbFactory.
 * The result goes into the single wormStore field, and every SDK method except close rejects with
 * TSE_NOT_OPEN while that field is null. Permission answers arrive later as a broadcast caught by
 * usbPermissionReceiver, which settles a waiting promise and a stored continuation, so only one
 * request of each kind may be outstanding. Byte data crosses the bridge as lowercase hex strings
 * and counters as doubles, and onCatalystInstanceDestroy releases both receivers and the store.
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
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.secureflashcard.wormapi.DefaultWormStoreUsbFactory
import com.secureflashcard.wormapi.WormInformation
import com.secureflashcard.wormapi.WormInitializationState
import com.secureflashcard.wormapi.WormStore
import com.secureflashcard.wormapi.WormTransactionResponse
import com.secureflashcard.wormapi.WormUserId
import com.secureflashcard.wormapi.usb.internal.TSEConstants

/**
 * There is one instance per React context, and its constructor registers both broadcast receivers,
 * which are undone in onCatalystInstanceDestroy.
 */
class TseModuleBackup(private val reactCtx: ReactApplicationContext) : ReactContextBaseJavaModule(reactCtx) {

    /**
     * JavaScript reaches this module under this name, not under the class name.
     */
    override fun getName(): String = "TseBridge"

    /**
     * The one open device session shared by all SDK methods; null means not yet opened or closed.
     * Each open closes the previous store before replacing it.
     */
    private var wormStore: WormStore? = null

    /**
     * Vendor ID for the last-resort match in getSwissbitDevice.
     */
    private val usbVendorIdSwissbitLegacy: Int = 0x096E
    /**
     * Action for the permission PendingIntent. It must match both the IntentFilter in init and the
     * Intent built in each request method, or the answer never reaches usbPermissionReceiver.
     */
    private val ACTION_USB_PERMISSION = "com.jalriza.cashbox.TSE_USB_PERMISSION"

    /**
     * Set by requestUsbPermission and requestUsbPermissionFor while they wait for the user's
     * answer. While it is non-null, further such requests reject with PERMISSION_PENDING.
     */
    private var pendingPermissionPromise: Promise? = null
    /**
     * Set by openWithUsb and openWithUsbIds to finish opening once permission is answered. It
     * receives the grant flag and the device from the broadcast, which may be null.
     */
    private var pendingPermissionContinuation: ((Boolean, UsbDevice?) -> Unit)? = null

    /**
     * Both pending slots use the same broadcast action, so one answer settles a waiting permission
     * promise and a waiting open continuation together.
     */
    private val usbPermissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (ACTION_USB_PERMISSION == intent.action) {
                // Locks on the receiver object itself, so overlapping broadcasts are handled one
                // after the other.
                synchronized(this) {
                    val device: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                    val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)

                    // Kontext für bessere Fehlerdiagnose
                    val deviceInfo = Arguments.createMap().apply {
                        putBoolean("granted", granted)
                        // Without a device extra the map carries only granted. IDs are written as
                        // four-digit lowercase hex, so 4660 becomes "1234".
                        device?.let {
                            putString("vendorId", "%04x".format(it.vendorId))
                            putString("productId", "%04x".format(it.productId))
                            putString("deviceName", it.deviceName)
                        }
                    }

                    // A denial rejects with the same device map attached, so JavaScript can see
                    // which device was refused.
                    if (granted) {
                        pendingPermissionPromise?.resolve(deviceInfo)
                    } else {
                        pendingPermissionPromise?.reject("PERMISSION_DENIED", "Berechtigung für USB-Gerät wurde verweigert", deviceInfo)
                    }
                    // Cleared after settling, so the next requestUsbPermission call is accepted.
                    pendingPermissionPromise = null

                    // The finally clears the slot even if the continuation throws, so a failed
                    // open does not leave later opens stuck at PERMISSION_PENDING.
                    pendingPermissionContinuation?.let { cont ->
                        try {
                            cont.invoke(granted, device)
                        } finally {
                            pendingPermissionContinuation = null
                        }
                    }
                }
            }
        }
    }

    /**
     * Forwards system attach and detach broadcasts to JavaScript as UsbDeviceAttached and
     * UsbDeviceDetached events. Broadcasts without a device extra are dropped.
     */
    private val attachDetachReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    val device: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                    if (device != null) {
                        emitDeviceEvent("UsbDeviceAttached", device)
                    }
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    val device: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                    if (device != null) {
                        emitDeviceEvent("UsbDeviceDetached", device)
                    }
                }
            }
        }
    }

    init {
        val filter = IntentFilter(ACTION_USB_PERMISSION)
        // From API 33 registerReceiver takes an export flag. The permission receiver is not
        // exported, which works because the PendingIntent targets this package explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            reactApplicationContext.registerReceiver(usbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            reactApplicationContext.registerReceiver(usbPermissionReceiver, filter)
        }

        // Attach/Detach Receiver registrieren
        val afilter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // Attach and detach broadcasts come from the system, so this receiver is registered as
        // exported on API 33 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            reactApplicationContext.registerReceiver(attachDetachReceiver, afilter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            reactApplicationContext.registerReceiver(attachDetachReceiver, afilter)
        }
    }

    // -------------------- USB Helpers --------------------

    private fun ensureUsbManager(): UsbManager? = reactApplicationContext.getSystemService(Context.USB_SERVICE) as? UsbManager

    /**
     * Tries three checks in falling preference, each taking the first match in the manager's
     * device map: the library's isTSEDevice, then the pair 0x1370/0x0505, then the legacy vendor
     * ID alone. A device that fails one check can still be chosen by a later one. Returns null
     * when nothing matches.
     */
    private fun getSwissbitDevice(usbManager: UsbManager): UsbDevice? {
        val devices = usbManager.deviceList.values
        var result: UsbDevice? = null

        // Bevorzugt: Erkennung über TSEConstants
        result = devices.firstOrNull { dev ->
            try {
                // A throwing check counts as no match, so one device that makes it throw does not
                // abort the scan.
                TSEConstants.isTSEDevice(dev)
            } catch (_: Throwable) {
                // Fallback: falls isTSEDevice eine Exception wirft
                false
            }
        }
        if (result != null) return result

        // Fallback: direkter Abgleich von Vendor- und Produkt-ID
        result = devices.firstOrNull { it.vendorId == 0x1370 && it.productId == 0x0505 }
        if (result != null) return result

        // Letzter Fallback (alt): SWISSBIT Legacy Vendor-ID
        result = devices.firstOrNull { it.vendorId == usbVendorIdSwissbitLegacy }
        return result
    }

    /**
     * Requires an exact vendor and product match. With several identical devices, the first in map
     * order is returned.
     */
    private fun findDeviceByIds(usbManager: UsbManager, vendorId: Int, productId: Int): UsbDevice? {
        return usbManager.deviceList.values.firstOrNull { it.vendorId == vendorId && it.productId == productId }
    }

    /**
     * Resolves with buildInfoMap's result once the store is open. Without permission it returns at
     * once and settles the promise later, when the stored continuation runs after the user answers
     * the system dialog.
     */
    @ReactMethod
    fun openWithUsb(promise: Promise) {
        try {
            val usbManager = ensureUsbManager()
            if (usbManager == null) {
                promise.reject("USB_NOT_AVAILABLE", "USB Manager nicht verfügbar")
                return
            }

            val device = getSwissbitDevice(usbManager)
            if (device == null) {
                promise.reject("NO_TSE_DEVICE", "Kein Swissbit TSE-Gerät gefunden")
                return
            }

            // A device that already has permission skips the dialog and is opened directly further
            // down.
            if (!usbManager.hasPermission(device)) {
                // Eine laufende Anfrage wird nicht überschrieben, sonst bliebe ihr Promise offen
                if (pendingPermissionContinuation != null) {
                    promise.reject("PERMISSION_PENDING", "Eine USB-Berechtigungsanfrage läuft bereits")
                    return
                }
                // FLAG_MUTABLE from API 31 lets the system add the device and grant extras that
                // usbPermissionReceiver reads. FLAG_UPDATE_CURRENT with request code 0 reuses one
                // PendingIntent for every request.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                // setPackage makes the broadcast explicit to this app, so the unexported receiver
                // can get it.
                val pi = PendingIntent.getBroadcast(reactApplicationContext, 0, Intent(ACTION_USB_PERMISSION).setPackage(reactApplicationContext.packageName), flags)
                // Kontext für spätere Erfolgsauflösung ablegen
                pendingPermissionContinuation = { granted: Boolean, grantedDevice: UsbDevice? ->
                    if (!granted) {
                        // Rejects with NO_PERMISSION here, unlike the PERMISSION_DENIED that
                        // requestUsbPermission receives.
                        promise.reject("NO_PERMISSION", "USB-Berechtigung für TSE-Gerät wurde verweigert")
                    } else {
                        try {
                            val factory = DefaultWormStoreUsbFactory()
                            // Prefers the device from the broadcast and falls back to the one
                            // found before the request.
                            val target = grantedDevice ?: device
                            // Closes any earlier store, so only one session holds a device at a
                            // time.
                            wormStore?.close()
                            wormStore = factory.createWormStoreUsb(target, usbManager)
                            val info = buildInfoMap(wormStore!!)
                            promise.resolve(info)
                        } catch (e: Exception) {
                            promise.reject("TSE_OPEN_ERROR", e)
                        }
                    }
                }
                // Returns without settling the promise; usbPermissionReceiver runs the
                // continuation when the answer arrives.
                usbManager.requestPermission(device, pi)
                return
            }

            // Direct path when permission is already held. Any exception here or above becomes
            // TSE_OPEN_ERROR.
            val factory = DefaultWormStoreUsbFactory()
            wormStore?.close()
            wormStore = factory.createWormStoreUsb(device, usbManager)
            val info = buildInfoMap(wormStore!!)
            promise.resolve(info)
        } catch (e: Exception) {
            promise.reject("TSE_OPEN_ERROR", e)
        }
    }

        /**
         * Same flow as openWithUsb, but for a device named by hex IDs, with TSE_OPEN_BY_IDS_ERROR
         * as the failure code.
         */
        @ReactMethod
        fun openWithUsbIds(vendorIdHex: String, productIdHex: String, promise: Promise) {
            try {
                val usbManager = ensureUsbManager()
                if (usbManager == null) {
                    promise.reject("USB_NOT_AVAILABLE", "USB Manager nicht verfügbar")
                    return
                }
    
                // IDs are parsed as hex after trimming, so " 1a2b " gives 6699. Non-hex text
                // throws NumberFormatException, which the outer catch turns into
                // TSE_OPEN_BY_IDS_ERROR.
                val vendorId = vendorIdHex.trim().toInt(16)
                val productId = productIdHex.trim().toInt(16)
                val device = findDeviceByIds(usbManager, vendorId, productId)
                if (device == null) {
                    promise.reject("NO_USB_DEVICE", "USB-Gerät mit VID=$vendorIdHex PID=$productIdHex nicht gefunden")
                    return
                }
    
                // Uses the same continuation slot as openWithUsb, so an open by IDs and a plain
                // open cannot wait at the same time.
                if (!usbManager.hasPermission(device)) {
                    // Eine laufende Anfrage wird nicht überschrieben, sonst bliebe ihr Promise offen
                    if (pendingPermissionContinuation != null) {
                        promise.reject("PERMISSION_PENDING", "Eine USB-Berechtigungsanfrage läuft bereits")
                        return
                    }
                    val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                    val pi = PendingIntent.getBroadcast(reactApplicationContext, 0, Intent(ACTION_USB_PERMISSION).setPackage(reactApplicationContext.packageName), flags)
                    // Kontext für spätere Erfolgsauflösung ablegen
                    pendingPermissionContinuation = { granted: Boolean, grantedDevice: UsbDevice? ->
                        if (!granted) {
                            promise.reject("NO_PERMISSION", "USB-Berechtigung für Zielgerät wurde verweigert")
                        } else {
                            try {
                                val factory = DefaultWormStoreUsbFactory()
                                val target = grantedDevice ?: device
                                wormStore?.close()
                                wormStore = factory.createWormStoreUsb(target, usbManager)
                                val info = buildInfoMap(wormStore!!)
                                promise.resolve(info)
                            } catch (e: Exception) {
                                promise.reject("TSE_OPEN_BY_IDS_ERROR", e)
                            }
                        }
                    }
                    usbManager.requestPermission(device, pi)
                    return
                }
    
                val factory = DefaultWormStoreUsbFactory()
                wormStore?.close()
                wormStore = factory.createWormStoreUsb(device, usbManager)
                val info = buildInfoMap(wormStore!!)
                promise.resolve(info)
            } catch (e: Exception) {
                promise.reject("TSE_OPEN_BY_IDS_ERROR", e)
            }
        }

    /**
     * Diagnostic lookup that resolves null rather than rejecting when no device matches. Otherwise
     * it reports the device's IDs, its permission and which recognition checks it passes.
     */
    @ReactMethod
    fun findTseDevice(promise: Promise) {
        try {
            val usbManager = ensureUsbManager()
            if (usbManager == null) {
                promise.reject("USB_NOT_AVAILABLE", "USB Manager nicht verfügbar")
                return
            }
            val device = getSwissbitDevice(usbManager)
            if (device == null) {
                promise.resolve(null)
                return
            }
            // Both flags are false when the device was picked only by the legacy vendor fallback,
            // because getSwissbitDevice reaches that step only when no device passed either
            // earlier check.
            val matchesByApi = try { TSEConstants.isTSEDevice(device) } catch (_: Throwable) { false }
            val matchesByIds = (device.vendorId == 0x1370 && device.productId == 0x0505)
            val info = Arguments.createMap().apply {
                putString("vendorId", "%04x".format(device.vendorId))
                putString("productId", "%04x".format(device.productId))
                putString("deviceName", device.deviceName)
                putBoolean("hasPermission", usbManager.hasPermission(device))
                putBoolean("matchesByApi", matchesByApi)
                putBoolean("matchesByIds", matchesByIds)
                putString("expectedVendorId", "%04x".format(0x1370))
                putString("expectedProductId", "%04x".format(0x0505))
            }
            promise.resolve(info)
        } catch (e: Exception) {
            promise.reject("USB_ERROR", e)
        }
    }

    /**
     * Lists every attached USB device, not just matching ones, with the same per-device fields as
     * findTseDevice. With no devices it resolves an empty array.
     */
    @ReactMethod
    fun listUsbDevices(promise: Promise) {
        try {
            val usbManager = ensureUsbManager()
            if (usbManager == null) {
                promise.reject("USB_NOT_AVAILABLE", "USB Manager nicht verfügbar")
                return
            }
            val list = Arguments.createArray()
            for (dev in usbManager.deviceList.values) {
                val matchesByApi = try { TSEConstants.isTSEDevice(dev) } catch (_: Throwable) { false }
                val matchesByIds = (dev.vendorId == 0x1370 && dev.productId == 0x0505)
                val m = Arguments.createMap().apply {
                    putString("vendorId", "%04x".format(dev.vendorId))
                    putString("productId", "%04x".format(dev.productId))
                    putString("deviceName", dev.deviceName)
                    putBoolean("hasPermission", usbManager.hasPermission(dev))
                    putBoolean("matchesByApi", matchesByApi)
                    putBoolean("matchesByIds", matchesByIds)
                    putString("expectedVendorId", "%04x".format(0x1370))
                    putString("expectedProductId", "%04x".format(0x0505))
                }
                list.pushMap(m)
            }
            promise.resolve(list)
        } catch (e: Exception) {
            promise.reject("USB_LIST_ERROR", e)
        }
    }

    /**
     * Asks for permission without opening the device. The promise resolves from
     * usbPermissionReceiver with the device map, or rejects with PERMISSION_DENIED.
     */
    @ReactMethod
    fun requestUsbPermission(promise: Promise) {
        try {
            val usbManager = ensureUsbManager()
            if (usbManager == null) {
                promise.reject("USB_NOT_AVAILABLE", "USB Manager nicht verfügbar")
                return
            }
            val device = getSwissbitDevice(usbManager)
            if (device == null) {
                promise.reject("NO_TSE_DEVICE", "Kein Swissbit TSE-Gerät gefunden")
                return
            }
            // Eine laufende Anfrage wird nicht überschrieben, sonst bliebe ihr Promise offen
            if (pendingPermissionPromise != null) {
                promise.reject("PERMISSION_PENDING", "Eine USB-Berechtigungsanfrage läuft bereits")
                return
            }
            // Stored before the request is sent, so the receiver can find it when the answer
            // arrives.
            pendingPermissionPromise = promise
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            val pi = PendingIntent.getBroadcast(reactApplicationContext, 0, Intent(ACTION_USB_PERMISSION).setPackage(reactApplicationContext.packageName), flags)
            // Returns with the promise still open.
            usbManager.requestPermission(device, pi)
        } catch (e: Exception) {
            promise.reject("USB_ERROR", e)
        }
    }

    /**
     * Like requestUsbPermission, but for a device named by hex IDs. IDs that do not parse reject
     * with USB_ERROR.
     */
    @ReactMethod
    fun requestUsbPermissionFor(vendorIdHex: String, productIdHex: String, promise: Promise) {
        try {
            val usbManager = ensureUsbManager()
            if (usbManager == null) {
                promise.reject("USB_NOT_AVAILABLE", "USB Manager nicht verfügbar")
                return
            }
            val vendorId = vendorIdHex.trim().toInt(16)
            val productId = productIdHex.trim().toInt(16)
            val device = findDeviceByIds(usbManager, vendorId, productId)
            if (device == null) {
                promise.reject("NO_USB_DEVICE", "USB-Gerät nicht gefunden")
                return
            }
            // Eine laufende Anfrage wird nicht überschrieben, sonst bliebe ihr Promise offen
            if (pendingPermissionPromise != null) {
                promise.reject("PERMISSION_PENDING", "Eine USB-Berechtigungsanfrage läuft bereits")
                return
            }
            pendingPermissionPromise = promise
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            val pi = PendingIntent.getBroadcast(reactApplicationContext, 0, Intent(ACTION_USB_PERMISSION).setPackage(reactApplicationContext.packageName), flags)
            usbManager.requestPermission(device, pi)
        } catch (e: Exception) {
            promise.reject("USB_ERROR", e)
        }
    }

    // -------------------- SDK Methods --------------------

    @ReactMethod
    fun close(promise: Promise) {
        // Closing when nothing is open still resolves true.
        try {
            val store = wormStore
            store?.close()
            // Cleared after close, so later SDK calls reject with TSE_NOT_OPEN instead of reaching
            // a closed store.
            wormStore = null
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("TSE_CLOSE_ERROR", e)
        }
    }

    /**
     * Reads device information and the certificate afresh on each call through buildInfoMap, so
     * counts such as remainingSignatures reflect the device at call time.
     */
    @ReactMethod
    fun info(promise: Promise) {
        val store = wormStore
        if (store == null) {
            promise.reject("TSE_NOT_OPEN", "TSE ist nicht geöffnet")
            return
        }
        try {
            val info = buildInfoMap(store)
            promise.resolve(info)
        } catch (e: Exception) {
            promise.reject("TSE_INFO_ERROR", e)
        }
    }

    /**
     * The PIN is sent as US-ASCII bytes; the standard encoder writes '?' for any character outside
     * ASCII.
     */
    @ReactMethod
    fun loginAdmin(pin: String, promise: Promise) {
        val store = wormStore
        if (store == null) {
            promise.reject("TSE_NOT_OPEN", "TSE ist nicht geöffnet")
            return
        }
        try {
            store.user_login(WormUserId.WORM_USER_ADMIN, pin.toByteArray(Charsets.US_ASCII))
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("TSE_LOGIN_ERROR", e)
        }
    }

    /**
     * Uses the same PIN encoding as loginAdmin, for WORM_USER_TIME_ADMIN.
     */
    @ReactMethod
    fun loginTimeAdmin(pin: String, promise: Promise) {
        val store = wormStore
        if (store == null) {
            promise.reject("TSE_NOT_OPEN", "TSE ist nicht geöffnet")
            return
        }
        try {
            store.user_login(WormUserId.WORM_USER_TIME_ADMIN, pin.toByteArray(Charsets.US_ASCII))
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("TSE_LOGIN_ERROR", e)
        }
    }

    @ReactMethod
    fun logout(user: String?, promise: Promise) {
        val store = wormStore
        if (store == null) {
            promise.reject("TSE_NOT_OPEN", "TSE ist nicht geöffnet")
            return
        }
        try {
            // Matching ignores case, so "admin" selects WORM_USER_ADMIN. Null or any other text
            // passes WORM_USER_UNAUTHENTICATED.
            val u = when (user?.uppercase()) {
                "ADMIN" -> WormUserId.WORM_USER_ADMIN
                "TIME_ADMIN" -> WormUserId.WORM_USER_TIME_ADMIN
                else -> WormUserId.WORM_USER_UNAUTHENTICATED
            }
            store.user_logout(u)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("TSE_LOGOUT_ERROR", e)
        }
    }

    /**
     * Process data arrives as hex text and is decoded by hexToBytes. The response fields are
     * copied into a map before the response is closed.
     */
    @ReactMethod
    fun transactionStart(clientId: String, processDataHex: String, processType: String, promise: Promise) {
        val store = wormStore
        if (store == null) {
            promise.reject("TSE_NOT_OPEN", "TSE ist nicht geöffnet")
            return
        }
        try {
            val data = hexToBytes(processDataHex)
            val resp = store.transaction_start(clientId, data, processType)
            val result = transactionResponseToMap(resp)
            // Closed after transactionResponseToMap has read every field it needs.
            resp.close()
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("TSE_TX_START_ERROR", e)
        }
    }

    /**
     * The transaction number comes from JavaScript as a double and is truncated by toLong, so 42.0
     * gives 42. Values above 2^53 cannot be carried exactly by a double.
     */
    @ReactMethod
    fun transactionUpdate(clientId: String, txNumber: Double, processDataHex: String, processType: String, promise: Promise) {
        val store = wormStore
        if (store == null) {
            promise.reject("TSE_NOT_OPEN", "TSE ist nicht geöffnet")
            return
        }
        try {
            val data = hexToBytes(processDataHex)
            val resp = store.transaction_update(clientId, txNumber.toLong(), data, processType)
            val result = transactionResponseToMap(resp)
            resp.close()
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("TSE_TX_UPDATE_ERROR", e)
        }
    }

    /**
     * Uses the same conversions and the same response handling as transactionUpdate.
     */
    @ReactMethod
    fun transactionFinish(clientId: String, txNumber: Double, processDataHex: String, processType: String, promise: Promise) {
        val store = wormStore
        if (store == null) {
            promise.reject("TSE_NOT_OPEN", "TSE ist nicht geöffnet")
            return
        }
        try {
            val data = hexToBytes(processDataHex)
            val resp = store.transaction_finish(clientId, txNumber.toLong(), data, processType)
            val result = transactionResponseToMap(resp)
            resp.close()
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("TSE_TX_FINISH_ERROR", e)
        }
    }

    @ReactMethod
    fun lastResponse(clientId: String?, promise: Promise) {
        val store = wormStore
        if (store == null) {
            promise.reject("TSE_NOT_OPEN", "TSE ist nicht geöffnet")
            return
        }
        try {
            // A null client ID calls the library's overload that takes no client; otherwise the
            // call is made for that client.
            val resp = if (clientId != null) {
                store.transaction_lastResponse(clientId)
            } else {
                store.transaction_lastResponse()
            }
            val result = transactionResponseToMap(resp)
            resp.close()
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("TSE_LAST_RESPONSE_ERROR", e)
        }
    }

    /**
     * Resolves the raw certificate as lowercase hex; a null certificate resolves as null through
     * bytesToHex.
     */
    @ReactMethod
    fun getLogMessageCertificate(promise: Promise) {
        val store = wormStore
        if (store == null) {
            promise.reject("TSE_NOT_OPEN", "TSE ist nicht geöffnet")
            return
        }
        try {
            val cert = store.getLogMessageCertificate()
            promise.resolve(bytesToHex(cert)) // Hex-String
        } catch (e: Exception) {
            promise.reject("TSE_CERT_ERROR", e)
        }
    }

    /**
     * Resolves the parsed certificate fields. A missing or unparseable certificate gives an empty
     * map rather than a rejection, because certificateToMap swallows parse errors.
     */
    @ReactMethod
    fun getCertificateInfo(promise: Promise) {
        val store = wormStore
        if (store == null) { promise.reject("TSE_NOT_OPEN", "TSE ist nicht geöffnet"); return }
        try {
            val cert = store.getLogMessageCertificate()
            val map = certificateToMap(cert)
            promise.resolve(map)
        } catch (e: Exception) {
            promise.reject("TSE_CERT_INFO_ERROR", e)
        }
    }

    /**
     * Resolves "development" or "production" from detectKindFrom. Unlike buildInfoMap, a failure
     * to fetch the certificate rejects here instead of falling back.
     */
    @ReactMethod
    fun detectDeviceKind(promise: Promise) {
        val store = wormStore
        if (store == null) {
            promise.reject("TSE_NOT_OPEN", "TSE ist nicht geöffnet")
            return
        }
        try {
            val info = store.info()
            // read() loads the information before any of its fields are used.
            info.read()
            val cert = store.getLogMessageCertificate()
            val certMap = certificateToMap(cert)
            val kind = detectKindFrom(info, certMap)
            info.close()
            promise.resolve(kind)
        } catch (e: Exception) {
            promise.reject("TSE_DETECT_KIND_ERROR", e)
        }
    }

    @ReactMethod
    fun registerClient(clientId: String, promise: Promise) {
        val store = wormStore
        if (store == null) {
            promise.reject("TSE_NOT_OPEN", "TSE ist nicht geöffnet")
            return
        }
        try {
            store.tse_registerClient(clientId)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("TSE_REGISTER_CLIENT_ERROR", e)
        }
    }

    @ReactMethod
    fun deregisterClient(clientId: String, promise: Promise) {
        val store = wormStore
        if (store == null) {
            promise.reject("TSE_NOT_OPEN", "TSE ist nicht geöffnet")
            return
        }
        try {
            store.tse_deregisterClient(clientId)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("TSE_DEREGISTER_CLIENT_ERROR", e)
        }
    }

    @ReactMethod
    fun listRegisteredClients(promise: Promise) {
        val store = wormStore
        if (store == null) {
            promise.reject("TSE_NOT_OPEN", "TSE ist nicht geöffnet")
            return
        }
        try {
            val clients = store.tse_listRegisteredClients()
            val arr = Arguments.createArray()
            // A null list from the library resolves as an empty array.
            clients?.forEach { arr.pushString(it) }
            promise.resolve(arr)
        } catch (e: Exception) {
            promise.reject("TSE_LIST_CLIENTS_ERROR", e)
        }
    }

    @ReactMethod
    fun initialize(promise: Promise) {
        val store = wormStore
        if (store == null) {
            promise.reject("TSE_NOT_OPEN", "TSE ist nicht geöffnet")
            return
        }
        try {
            store.tse_initialize()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("TSE_INITIALIZE_ERROR", e)
        }
    }

    @ReactMethod
    fun updateTime(epochSeconds: Double, promise: Promise) {
        val store = wormStore
        if (store == null) {
            promise.reject("TSE_NOT_OPEN", "TSE ist nicht geöffnet")
            return
        }
        try {
            // Seconds are truncated by toLong, so 12.9 gives 12.
            store.tse_updateTime(epochSeconds.toLong())
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("TSE_UPDATE_TIME_ERROR", e)
        }
    }

    @ReactMethod
    fun runSelfTest(clientId: String?, promise: Promise) {
        val store = wormStore
        if (store == null) {
            promise.reject("TSE_NOT_OPEN", "TSE ist nicht geöffnet")
            return
        }
        try {
            // Without a client ID the self test runs under "app".
            store.tse_runSelfTest(clientId ?: "app")
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("TSE_SELFTEST_ERROR", e)
        }
    }

    /**
     * Both PUKs are encoded as US-ASCII, like the login PINs.
     */
    @ReactMethod
    fun changePuk(oldPuk: String, newPuk: String, promise: Promise) {
        val store = wormStore
        if (store == null) {
            promise.reject("TSE_NOT_OPEN", "TSE ist nicht geöffnet")
            return
        }
        try {
            store.user_change_puk(oldPuk.toByteArray(Charsets.US_ASCII), newPuk.toByteArray(Charsets.US_ASCII))
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("TSE_CHANGE_PUK_ERROR", e)
        }
    }

    @ReactMethod
    fun factoryReset(promise: Promise) {
        val store = wormStore
        if (store == null) {
            promise.reject("TSE_NOT_OPEN", "TSE ist nicht geöffnet")
            return
        }
        try {
            // The store stays open and assigned after the reset.
            store.tse_factoryReset()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("TSE_FACTORY_RESET_ERROR", e)
        }
    }

    // -------------------- Helpers --------------------

    private fun infoToMap(info: WormInformation): WritableMap = Arguments.createMap().apply {
        // The caller must already have called read() on info. The serial number becomes hex, and
        // the numeric fields become doubles for the bridge.
        putString("tseSerialNumber", bytesToHex(info.tseSerialNumber()))
        putString("tseDescription", info.tseDescription())
        putDouble("certificateExpirationDate", info.certificateExpirationDate().toDouble())
        putDouble("createdSignatures", info.createdSignatures().toDouble())
        putDouble("remainingSignatures", info.remainingSignatures().toDouble())
        putBoolean("hasPassedSelfTest", info.hasPassedSelfTest())
        putBoolean("hasValidTime", info.hasValidTime())
        putString("formFactor", info.formFactor())
        // The state is sent both as its enum name and as three booleans, at most one of which is
        // true.
        putString("initializationState", info.initializationState().name)
        putBoolean("isInitialized", info.initializationState() == WormInitializationState.WORM_INIT_INITIALIZED)
        putBoolean("isDecommissioned", info.initializationState() == WormInitializationState.WORM_INIT_DECOMMISSIONED)
        putBoolean("isUninitialized", info.initializationState() == WormInitializationState.WORM_INIT_UNINITIALIZED)
    }

    /**
     * Copies one transaction response: logTime and both counters become doubles, and the serial
     * and signature become hex strings.
     */
    private fun transactionResponseToMap(resp: WormTransactionResponse): WritableMap = Arguments.createMap().apply {
        putDouble("logTime", resp.logTime().toDouble())
        putString("serialNumber", bytesToHex(resp.serialNumber()))
        putDouble("signatureCounter", resp.signatureCounter().toDouble())
        putString("signature", bytesToHex(resp.signature()))
        putDouble("transactionNumber", resp.transactionNumber().toDouble())
    }

    /**
     * Builds the map returned by openWithUsb, openWithUsbIds and info: the device information plus
     * deviceKind.
     */
    private fun buildInfoMap(store: WormStore): WritableMap {
        val info = store.info()
        info.read()
        val map = infoToMap(info)
        // Any exception while fetching or parsing the certificate, or in detectKindFrom itself,
        // falls back to classifying from the device information alone. So deviceKind is always set
        // whenever this method returns.
        try {
            val cert = store.getLogMessageCertificate()
            val certMap = certificateToMap(cert)
            val kind = detectKindFrom(info, certMap)
            map.putString("deviceKind", kind)
        } catch (_: Exception) {
            val kind = detectKindFrom(info, null)
            map.putString("deviceKind", kind)
        }
        // Closed only after both the map building and the classification have read from info.
        info.close()
        return map
    }

    /**
     * Returns the first CN value of a comma-separated name, matching the key regardless of case,
     * so "CN=Signer,O=Org" gives "Signer". Returns null for null input or when there is no CN.
     */
    private fun parseCn(dn: String?): String? {
        if (dn == null) return null
        return dn.split(",\\s*".toRegex())
            .mapNotNull { part ->
                val kv = part.split("=", limit = 2)
                if (kv.size == 2 && kv[0].equals("CN", true)) kv[1] else null
            }
            .firstOrNull()
    }

    /**
     * Returns an empty map for null bytes or for bytes that do not parse as X.509, since the
     * exception is swallowed.
     */
    private fun certificateToMap(certBytes: ByteArray?): WritableMap {
        val m = Arguments.createMap()
        try {
            if (certBytes != null) {
                val cf = java.security.cert.CertificateFactory.getInstance("X.509")
                val cert = cf.generateCertificate(java.io.ByteArrayInputStream(certBytes)) as java.security.cert.X509Certificate
                val subjectDN = cert.subjectX500Principal.name
                val issuerDN = cert.issuerX500Principal.name
                m.putString("subjectDN", subjectDN)
                m.putString("issuerDN", issuerDN)
                m.putString("subjectCN", parseCn(subjectDN))
                m.putString("issuerCN", parseCn(issuerDN))
                // The serial is written in hex by BigInteger.toString(16), without leading zeros.
                m.putString("serialNumber", cert.serialNumber?.toString(16))
                m.putString("sigAlg", cert.sigAlgName)
            }
        } catch (_: Exception) {}
        return m
    }

    /**
     * Returns "development" when the description or either certificate CN holds a development
     * word, or when at least 10,000,000 signatures remain, and "production" otherwise. Null inputs
     * and getters that throw simply skip their check.
     */
    private fun detectKindFrom(info: WormInformation?, certMap: ReadableMap?): String {
        // Lowercases the text and splits it on every run of non-letters, so "TSE-Dev Kit 2" gives
        // tse, dev and kit, and "dev" matches. Letters outside a to z, such as umlauts, also split
        // words.
        fun containsDev(s: String?): Boolean {
            if (s == null) return false
            val x = s.lowercase()
            val tokens = listOf("dev", "sdk", "demo", "test", "entwick", "development")
            // Whole words, so "device" or "attestation" do not count; "entwick" starts a word ("Entwicklung").
            return x.split(Regex("[^a-z]+")).any { it in tokens || it.startsWith("entwick") }
        }
        val desc = try { info?.tseDescription() } catch (_: Exception) { null }
        val subjCn = certMap?.getString("subjectCN")
        val issCn = certMap?.getString("issuerCN")

        if (containsDev(desc) || containsDev(subjCn) || containsDev(issCn)) return "development"

        val remaining = try { info?.remainingSignatures() } catch (_: Exception) { null }
        if (remaining != null) {
            // With 20,000,000 remaining the result is development; with 9,999,999 it falls through
            // to production.
            if (remaining >= 10_000_000) return "development"
        }
        return "production"
    }

    /**
     * Each byte becomes two lowercase digits. %x formats a Byte as its unsigned value, so -1 gives
     * "ff" and [10, -1] gives "0aff".
     */
    private fun bytesToHex(bytes: ByteArray?): String? {
        if (bytes == null) return null
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            sb.append(String.format("%02x", b))
        }
        return sb.toString()
    }

    /**
     * Drops every non-hex character first, so "0a:FF" and "0a ff" both decode to 0x0a, 0xff. An
     * empty string gives an empty array.
     */
    private fun hexToBytes(hex: String): ByteArray {
        val clean = hex.replace("[^0-9A-Fa-f]".toRegex(), "")
        val len = clean.length
        // Expects an even digit count. With an odd count the last pass reads past the end and
        // throws, which the calling method reports as a rejection.
        val data = ByteArray(len / 2)
        var i = 0
        while (i < len) {
            // The high digit is shifted by four and added to the low digit, so "ab" gives 160 + 11
            // = 171, stored as the signed byte -85.
            val hi = Character.digit(clean[i], 16) shl 4
            val lo = Character.digit(clean[i + 1], 16)
            data[i / 2] = (hi + lo).toByte()
            i += 2
        }
        return data
    }

    // RN Event Emission Helpers
    private fun emitDeviceEvent(eventName: String, device: UsbDevice) {
        // hasPermission is reported as false when the USB manager is unavailable.
        val usbManager = ensureUsbManager()
        val map = Arguments.createMap().apply {
            putString("vendorId", "%04x".format(device.vendorId))
            putString("productId", "%04x".format(device.productId))
            putString("deviceName", device.deviceName)
            putBoolean("hasPermission", usbManager?.hasPermission(device) == true)
        }
        // The event is sent even when no JavaScript listener is subscribed.
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, map)
    }

    // Erfordert von RN für Events
    @ReactMethod
    fun addListener(eventName: String) {}

    @ReactMethod
    fun removeListeners(count: Double) {}

    /**
     * Each teardown step has its own try, since unregisterReceiver throws for a receiver that is
     * not registered, and one failure must not skip closing the store.
     */
    override fun onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy()
        try { reactApplicationContext.unregisterReceiver(usbPermissionReceiver) } catch (_: Exception) {}
        try { reactApplicationContext.unregisterReceiver(attachDetachReceiver) } catch (_: Exception) {}
        try { wormStore?.close() } catch (_: Exception) {}
        // Nulled even if close threw, so no later call reaches the old store.
        wormStore = null
    }
}
