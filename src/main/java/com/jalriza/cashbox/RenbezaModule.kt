/*
 * Connects a React Native JavaScript layer to an external Android payment app, whose sandbox and
 * production builds are told apart by package name. initialize must succeed first. It stores the
 * integrator, merchant and secret in renbezaConfig and sets isInitialized, and most bridge methods
 * reject with NOT_INITIALIZED until that flag is true. processPayment and processRefund park their
 * promise in a field, start the external activity for result and return. The answer arrives later
 * through onActivityResult, which uses the request code to choose handlePaymentResult or
 * handleRefundResult, and that handler settles the parked promise. Besides settling promises,
 * several methods also emit device events to JavaScript through sendEvent, and cancelTransaction
 * can drop the parked promises early.
 */
package com.jalriza.cashbox

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * React Native bridge to the Renbeza app using the AppSwitch pattern. Payments and refunds are
 * started as activities for result. At most one payment promise and one refund promise are pending
 * at once, and each is settled in onActivityResult or cleared by cancelTransaction.
 */
class RenbezaModule(reactContext: ReactApplicationContext) : 
    ReactContextBaseJavaModule(reactContext), ActivityEventListener {

    /**
     * Each request code is passed to startActivityForResult and matched again in onActivityResult.
     * The payment and refund codes must stay different from each other and from any other code the
     * host activity uses, because results for every request reach this listener.
     */
    companion object {
        private const val TAG = "RenbezaModule"
        /**
         * The value has no meaning beyond being compared in onActivityResult. Unlike the
         * requestCode field in the JavaScript payment data, it is not sent to the Renbeza app.
         */
        private const val RENBEZA_PAYMENT_REQUEST = 12345
        private const val RENBEZA_REFUND_REQUEST = 12346
        
        // Event names
        private const val EVENT_PAYMENT_SUCCESS = "RenbezaPaymentSuccess"
        /**
         * These strings are passed unchanged to sendEvent as event names, so a JavaScript listener
         * must subscribe with exactly the same text to receive the event.
         */
        private const val EVENT_PAYMENT_FAILURE = "RenbezaPaymentFailure"
        private const val EVENT_EARLY_RESULT = "RenbezaEarlyResult"
        private const val EVENT_READINESS_CHANGED = "RenbezaReadinessChanged"
        private const val EVENT_LOGIN_SUCCESS = "RenbezaLoginSuccess"
        private const val EVENT_LOGIN_FAILURE = "RenbezaLoginFailure"
        private const val EVENT_CONFIG_SUCCESS = "RenbezaConfigSuccess"
        private const val EVENT_CONFIG_FAILURE = "RenbezaConfigFailure"
        private const val EVENT_TRANSACTION_UPDATE = "RenbezaTransactionUpdate"
        
        // Native module name
        private const val NAME = "RenbezaModule"
    }

    /**
     * Only a successful initialize sets this to true, and nothing here ever sets it back to false.
     * It is the gate checked at the top of the bridge methods.
     */
    private var isInitialized = false
    /**
     * Holds the promise of the single payment whose activity result is awaited, or null when none
     * is. processPayment sets it. handlePaymentResult, cancelTransaction and the launch-failure
     * paths in processPayment settle it and clear it.
     */
    private var pendingPaymentPromise: Promise? = null
    /**
     * Refund counterpart of pendingPaymentPromise. processRefund sets it, and handleRefundResult
     * or cancelTransaction settles and clears it.
     */
    private var pendingRefundPromise: Promise? = null
    /**
     * Holds five String values, written by initialize and replaced whole on each later call.
     * Readers fetch the values with as String casts, so any entry added here must also be a String
     * or those casts throw.
     */
    private var renbezaConfig: Map<String, Any>? = null

    init {
        // Registering here is what delivers Renbeza's activity results to onActivityResult.
        // Without it, pending promises would never be settled.
        reactApplicationContext.addActivityEventListener(this)
    }

    /**
     * JavaScript reaches this module under this name, so changing it breaks every lookup on the
     * JavaScript side.
     */
    override fun getName(): String = NAME

    /**
     * Emits through the device event emitter without waiting for any answer. Nothing reports
     * whether a listener received the event, and params may be null.
     */
    private fun sendEvent(eventName: String, params: WritableMap?) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    /**
     * The JavaScript NativeEventEmitter calls addListener and removeListeners on the native
     * module, and these empty bodies let those calls succeed. Events are emitted whether or not
     * anyone has subscribed.
     */
    @ReactMethod
    fun addListener(@Suppress("UNUSED_PARAMETER") eventName: String) {
    }

    @ReactMethod
    fun removeListeners(@Suppress("UNUSED_PARAMETER") count: Int) {
    }

    /**
     * Reads three required strings and two optional ones from the JavaScript map and stores them.
     * It then sets the flag and resolves with a map that echoes only integratorId and target. A
     * missing or null required value raises IllegalArgumentException, which the catch turns into
     * INIT_ERROR.
     */
    @ReactMethod
    fun initialize(config: ReadableMap, promise: Promise) {
        try {
            val integratorId = config.getString("integratorId") 
                ?: throw IllegalArgumentException("integratorId required")
            val merchant = config.getString("merchant") 
                ?: throw IllegalArgumentException("merchant required")  
            val secret = config.getString("secret") 
                ?: throw IllegalArgumentException("secret required")
            val description = config.getString("description") ?: "React Native App"
            // The value is stored and echoed without being checked, so any string is accepted.
            // processPayment and processRefund do not read it. They take the package and the
            // SANDBOX or PRODUCTION label from their own sandbox flag.
            var target = config.getString("target") ?: "SANDBOX"

            Log.d(TAG, "Initializing Renbeza AppSwitch with target: $target")

            // Store config for AppSwitch
            renbezaConfig = mapOf(
                "integratorId" to integratorId,
                "merchant" to merchant,
                "secret" to secret,
                "description" to description,
                "target" to target
            )

            // The flag is set only after renbezaConfig has been assigned. Any method that passes
            // the isInitialized check can therefore rely on the config being present.
            isInitialized = true

            val result = Arguments.createMap().apply {
                putString("status", "initialized")
                putString("integratorId", integratorId)
                putString("target", target)
            }

            promise.resolve(result)

        } catch (e: Exception) {
            // A failed call rejects without touching the stored state. If an earlier initialize
            // succeeded, its config and flag remain in force.
            Log.e(TAG, "Failed to initialize Renbeza", e)
            promise.reject("INIT_ERROR", "Failed to initialize: ${e.message}", e)
        }
    }

    /**
     * Here readiness means only that at least one of the two packages is installed. That same
     * boolean is also reported as authenticated. configured is always true past the guard, and
     * quarantined and locked are fixed at false. The same content goes out both as a
     * READINESS_CHANGED event and as the resolved value.
     */
    @ReactMethod
    fun checkReadiness(promise: Promise) {
        if (!isInitialized) {
            promise.reject("NOT_INITIALIZED", "Renbeza client not initialized")
            return
        }

        try {
            // For AppSwitch, check if Renbeza app is installed
            val packageManager = reactApplicationContext.packageManager
            // getPackageInfo throws when the package is not visible to this app. Any exception is
            // counted as not installed, so the check itself never fails the call.
            val isSandboxInstalled = try {
                packageManager.getPackageInfo("io.renbeza.sandbox", 0)
                true
            } catch (e: Exception) { false }
            
            val isProductionInstalled = try {
                packageManager.getPackageInfo("io.renbeza.client", 0)
                true
            } catch (e: Exception) { false }
            
            val hasRenbezaApp = isSandboxInstalled || isProductionInstalled

            // Two arrays with equal content are built because a native WritableArray or
            // WritableMap is consumed when handed to the bridge and cannot be sent twice. The
            // event gets requirements and the result gets missingRequirements, both under the key
            // missingRequirements.
            val requirements = Arguments.createArray()
            val missingRequirements = Arguments.createArray()
            
            if (!hasRenbezaApp) {
                requirements.pushString("Renbeza app not installed")
                missingRequirements.pushString("Renbeza app not installed")
            }
            
            // Built apart from result for the same reason as the two arrays: the event and the
            // promise each need their own map.
            val readinessEvent = Arguments.createMap().apply {
                putBoolean("ready", hasRenbezaApp)
                putBoolean("authenticated", hasRenbezaApp)
                putBoolean("configured", isInitialized)
                putBoolean("quarantined", false)
                putBoolean("locked", false)
                putString("status", if (hasRenbezaApp) "ready" else "not_ready")
                putArray("missingRequirements", requirements)
                putBoolean("sandboxInstalled", isSandboxInstalled)
                putBoolean("productionInstalled", isProductionInstalled)
            }

            val result = Arguments.createMap().apply {
                putBoolean("ready", hasRenbezaApp)
                putBoolean("authenticated", hasRenbezaApp)
                putBoolean("configured", isInitialized)
                putBoolean("quarantined", false)
                putBoolean("locked", false)
                putString("status", if (hasRenbezaApp) "ready" else "not_ready")
                putArray("missingRequirements", missingRequirements)
                putBoolean("sandboxInstalled", isSandboxInstalled)
                putBoolean("productionInstalled", isProductionInstalled)
            }

            // Send event to JavaScript
            sendEvent(EVENT_READINESS_CHANGED, readinessEvent)
            
            promise.resolve(result)

        } catch (e: Exception) {
            Log.e(TAG, "Failed to check readiness", e)
            promise.reject("READINESS_ERROR", "Failed to check readiness: ${e.message}", e)
        }
    }

    /**
     * No credentials are checked or sent anywhere. The password is tested only for presence, and
     * the username is only logged. The call succeeds when either package is installed, and it then
     * emits LOGIN_SUCCESS and resolves with status app_available.
     */
    @ReactMethod
    fun login(credentials: ReadableMap, promise: Promise) {
        if (!isInitialized) {
            promise.reject("NOT_INITIALIZED", "Renbeza client not initialized")
            return
        }

        try {
            val username = credentials.getString("username") 
                ?: throw IllegalArgumentException("username required")
            // The password value is discarded right after the null check.
            credentials.getString("password") 
                ?: throw IllegalArgumentException("password required")

            Log.d(TAG, "Login attempt for user: $username")

            // For AppSwitch, authentication is handled by the Renbeza app
            // We check if the app is installed which indicates it's available for auth
            val packageManager = reactApplicationContext.packageManager
            val isSandboxInstalled = try {
                packageManager.getPackageInfo("io.renbeza.sandbox", 0)
                true
            } catch (e: Exception) { false }
            
            val isProductionInstalled = try {
                packageManager.getPackageInfo("io.renbeza.client", 0)
                true
            } catch (e: Exception) { false }

            // This rejection returns without emitting LOGIN_FAILURE. That event is sent only from
            // the catch block, when an exception occurs.
            if (!isSandboxInstalled && !isProductionInstalled) {
                promise.reject("LOGIN_ERROR", "No Renbeza app installed for authentication")
                return
            }

            // For AppSwitch, we return success indicating the app is available for auth
            val authSuccessEvent = Arguments.createMap().apply {
                putString("status", "app_available")
                putString("message", "Authentication will be handled by Renbeza app")
                putBoolean("sandboxAvailable", isSandboxInstalled)
                putBoolean("productionAvailable", isProductionInstalled)
            }

            val result = Arguments.createMap().apply {
                putString("status", "app_available")
                putString("message", "Authentication will be handled by Renbeza app")
                putBoolean("sandboxAvailable", isSandboxInstalled)
                putBoolean("productionAvailable", isProductionInstalled)
            }

            // Send event to JavaScript
            sendEvent(EVENT_LOGIN_SUCCESS, authSuccessEvent)
            
            promise.resolve(result)

        } catch (e: Exception) {
            Log.e(TAG, "Failed to verify login capability", e)
            
            val authFailureEvent = Arguments.createMap().apply {
                putString("error", e.message ?: "Login verification failed")
            }
            
            // Send error event to JavaScript
            sendEvent(EVENT_LOGIN_FAILURE, authFailureEvent)
            
            promise.reject("LOGIN_ERROR", "Failed to verify login capability: ${e.message}", e)
        }
    }

    /**
     * storeConfig may be null and is used only in the log line. The result is built entirely from
     * the config stored by initialize, so it reports the integratorId and target that are already
     * stored rather than any store setting.
     */
    @ReactMethod
    fun configure(storeConfig: ReadableMap?, promise: Promise) {
        if (!isInitialized) {
            promise.reject("NOT_INITIALIZED", "Renbeza client not initialized")
            return
        }

        try {
            // With a null storeConfig, the safe call logs the text null instead of throwing.
            Log.d(TAG, "Store configuration request: ${storeConfig?.getString("storeId")}")

            val config = renbezaConfig
            // Rejecting here returns without emitting CONFIG_FAILURE. That event is sent only when
            // an exception reaches the catch block.
            if (config == null) {
                promise.reject("CONFIG_ERROR", "Integration configuration missing")
                return
            }

            val configSuccessEvent = Arguments.createMap().apply {
                putString("status", "integration_configured")
                putString("message", "Store configuration will be handled by Renbeza app")
                // The as String casts hold because initialize stores only String values under
                // these keys.
                putString("integratorId", config["integratorId"] as String)
                putString("target", config["target"] as String)
            }

            val result = Arguments.createMap().apply {
                putString("status", "integration_configured")
                putString("message", "Store configuration will be handled by Renbeza app")
                putString("integratorId", config["integratorId"] as String)
                putString("target", config["target"] as String)
            }

            // Send event to JavaScript
            sendEvent(EVENT_CONFIG_SUCCESS, configSuccessEvent)
            
            promise.resolve(result)

        } catch (e: Exception) {
            Log.e(TAG, "Failed to verify configuration", e)
            
            val configFailureEvent = Arguments.createMap().apply {
                putString("error", e.message ?: "Configuration verification failed")
            }
            
            // Send error event to JavaScript
            sendEvent(EVENT_CONFIG_FAILURE, configFailureEvent)
            
            promise.reject("CONFIG_ERROR", "Failed to verify configuration: ${e.message}", e)
        }
    }

    /**
     * Builds one payment request in several intent forms and launches the first form that
     * resolves. If none resolves, it uses the package's launch intent. It then returns while the
     * promise stays parked in pendingPaymentPromise. The promise settles later in
     * handlePaymentResult, or at once if launching fails or the app is missing.
     */
    @ReactMethod
    fun processPayment(paymentData: ReadableMap, promise: Promise) {
        if (!isInitialized) {
            promise.reject("NOT_INITIALIZED", "Renbeza client not initialized")
            return
        }

        // currentActivity is required because startActivityForResult must be called on a live
        // Activity for the result to reach onActivityResult. When no activity is present, the call
        // rejects before any state changes.
        val activity = currentActivity
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "No current activity available")
            return
        }

        try {
            // Use AppSwitch pattern for payment
            val amount = paymentData.getDouble("amount")
            val currency = paymentData.getString("currency") ?: "EUR"
            // This requestCode is passed to the Renbeza app in the URL and in SPAY_REQUEST_CODE.
            // It is separate from RENBEZA_PAYMENT_REQUEST, which this module uses to recognise the
            // result.
            val requestCode = paymentData.getInt("requestCode")
            val sandbox = paymentData.getBoolean("sandbox")
            // When no reference is given, the default is POS- followed by the current epoch
            // milliseconds. Two calls in the same millisecond would get the same reference.
            val posReferenceNumber = paymentData.getString("posReferenceNumber") 
                ?: "POS-${System.currentTimeMillis()}"
            val description = paymentData.getString("description") 
                ?: "JalriZa Cashbox Payment"

            // Choose Renbeza package based on sandbox flag
            val renbezaPackage = if (sandbox) "io.renbeza.sandbox" else "io.renbeza.client"
            
            Log.d(TAG, "Starting AppSwitch for payment: $amount $currency (sandbox: $sandbox)")
            Log.d(TAG, "Payment details: amount=$amount, currency=$currency, ref=$posReferenceNumber, desc=$description")

            // Store promise for later resolution; a payment still pending is replaced and settled
            pendingPaymentPromise?.reject("PAYMENT_REPLACED", "A newer payment replaced this one")
            // From here on, every exit path must either leave this promise for onActivityResult or
            // settle it and set the field to null. Otherwise a later result or cancel would act on
            // the wrong promise.
            pendingPaymentPromise = promise

            // Convert amount to cents
            val amountInCents = Math.round(amount * 100).toInt()
            
            // renbezaConfig is assigned in initialize before isInitialized is set, so the check at
            // the top of this method means it is non-null here.
            val config = renbezaConfig!!

            // Try both URL scheme and package-specific intent approaches
            val renbezaUrl = StringBuilder().apply {
                if (sandbox) {
                    append("renbeza-sandbox://payment?")
                } else {
                    append("renbeza://payment?")
                }
                append("amount=${amountInCents}")
                append("&currency=${currency}")
                append("&reference=${Uri.encode(posReferenceNumber)}")
                append("&description=${Uri.encode(description)}")
                append("&integrator=${Uri.encode(config["integratorId"] as String)}")
                append("&merchant=${Uri.encode(config["merchant"] as String)}")
                append("&secret=${Uri.encode(config["secret"] as String)}")
                append("&target=${if (sandbox) "SANDBOX" else "PRODUCTION"}")
                append("&requestCode=${requestCode}")
            }.toString()

            // The secret is masked in everything written to the log
            val secretParam = "&secret=${Uri.encode(config["secret"] as String)}"
            Log.d(TAG, "Renbeza URL: ${renbezaUrl.replace(secretParam, "&secret=***")}")

            // Create multiple intent types for maximum compatibility
            
            // Method 1: URL scheme intent
            val urlSchemeIntent = Intent().apply {
                action = Intent.ACTION_VIEW
                data = Uri.parse(renbezaUrl)
                // setPackage limits resolution to the chosen Renbeza package, so resolveActivity
                // only succeeds if that specific app can handle the intent.
                setPackage(renbezaPackage)
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            
            // Method 2: Package-specific intent with extras
            val packageIntent = Intent().apply {
                action = Intent.ACTION_MAIN
                addCategory(Intent.CATEGORY_LAUNCHER)
                setPackage(renbezaPackage)
                
                // Add Renbeza parameters as extras
                putExtra("SPAY_AMOUNT", amountInCents)
                putExtra("SPAY_CURRENCY", currency)
                putExtra("SPAY_OPERATION", "PAYMENT")
                putExtra("SPAY_REQUEST_CODE", requestCode.toString())
                putExtra("SPAY_REFERENCE", posReferenceNumber)
                putExtra("SPAY_DESCRIPTION", description)
                putExtra("SPAY_INTEGRATOR_ID", config["integratorId"] as String)
                putExtra("SPAY_MERCHANT", config["merchant"] as String)
                putExtra("SPAY_SECRET", config["secret"] as String)
                putExtra("SPAY_TARGET", if (sandbox) "SANDBOX" else "PRODUCTION")
                
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            
            // Method 3: Combined approach with both data and extras
            val combinedIntent = Intent().apply {
                action = Intent.ACTION_VIEW
                data = Uri.parse(renbezaUrl)
                setPackage(renbezaPackage)
                
                // Also add extras for redundancy
                putExtra("RENBEZA_URL", renbezaUrl)
                putExtra("SPAY_AMOUNT", amountInCents)
                putExtra("SPAY_CURRENCY", currency)
                putExtra("SPAY_OPERATION", "PAYMENT")
                putExtra("SPAY_REFERENCE", posReferenceNumber)
                putExtra("SPAY_DESCRIPTION", description)
                putExtra("SPAY_INTEGRATOR_ID", config["integratorId"] as String)
                putExtra("SPAY_MERCHANT", config["merchant"] as String)
                putExtra("SPAY_SECRET", config["secret"] as String)
                putExtra("SPAY_TARGET", if (sandbox) "SANDBOX" else "PRODUCTION")
                
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }

            // Try intents in order of preference
            val intentsToTry = listOf(
                Pair("URL scheme", urlSchemeIntent),
                Pair("Package-specific", packageIntent),
                Pair("Combined", combinedIntent)
            )
            
            // If this is still null after the loop, no form resolved and the launcher fallback
            // below is tried. approachUsed is used only in log text.
            var intentToUse: Intent? = null
            var approachUsed = ""
            
            val pm = activity.packageManager
            // Intents are tried in list order and the first one that resolves is used, so
            // reordering intentsToTry changes which form the Renbeza app receives.
            for ((approach, intent) in intentsToTry) {
                // resolveActivity returns null when no activity matches. Only a non-null answer
                // selects an intent, and the intent is not started here.
                val canResolve = pm.resolveActivity(intent, 0)
                Log.d(TAG, "$approach intent resolution: ${if (canResolve != null) "SUCCESS" else "FAILED"}")
                
                if (canResolve != null) {
                    intentToUse = intent
                    approachUsed = approach
                    break
                }
            }
            
            // Fallback: If all intents fail, try launcher approach
            if (intentToUse == null) {
                Log.d(TAG, "All standard intents failed, trying launcher fallback")
                // getLaunchIntentForPackage returns null when the package is not installed or has
                // no launcher activity. In that case intentToUse stays null and the not-installed
                // branch rejects.
                val launchIntent = pm.getLaunchIntentForPackage(renbezaPackage)
                if (launchIntent != null) {
                    Log.d(TAG, "Using launcher intent as base")
                    // The launch intent is changed in place, so it gets the same URI and extras as
                    // the combined form, except for any flags it already carries.
                    launchIntent.apply {
                        // The launch intent comes in a new task, which would cancel the result at once
                        removeFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // Add all the payment data
                        data = Uri.parse(renbezaUrl)
                        putExtra("RENBEZA_URL", renbezaUrl)
                        putExtra("SPAY_AMOUNT", amountInCents)
                        putExtra("SPAY_CURRENCY", currency)
                        putExtra("SPAY_OPERATION", "PAYMENT")
                        putExtra("SPAY_REFERENCE", posReferenceNumber)
                        putExtra("SPAY_DESCRIPTION", description)
                        putExtra("SPAY_INTEGRATOR_ID", config["integratorId"] as String)
                        putExtra("SPAY_MERCHANT", config["merchant"] as String)
                        putExtra("SPAY_SECRET", config["secret"] as String)
                        putExtra("SPAY_TARGET", if (sandbox) "SANDBOX" else "PRODUCTION")
                    }
                    intentToUse = launchIntent
                    approachUsed = "Launcher fallback"
                }
            }
            
            if (intentToUse != null) {
                Log.d(TAG, "Starting Renbeza app ($renbezaPackage) using $approachUsed approach")
                Log.d(TAG, "Final intent action: ${intentToUse.action}")
                Log.d(TAG, "Final intent data: ${intentToUse.data?.toString()?.replace(secretParam, "&secret=***")}")
                Log.d(TAG, "Final intent package: ${intentToUse.`package`}")
                // Every extra is logged under its key. A value containing the URL is passed
                // through the same replace as the intent data, so the secret does not appear in
                // the log.
                intentToUse.extras?.let { extras ->
                    Log.d(TAG, "Intent extras:")
                    for (key in extras.keySet()) {
                        // SPAY_SECRET is masked entirely. RENBEZA_URL carries the secret inside
                        // the URL, so its value is masked with the same replace used for the
                        // intent data.
                        val value = if (key == "SPAY_SECRET") "***"
                            else extras.get(key)?.toString()?.replace(secretParam, "&secret=***")
                        Log.d(TAG, "  $key = $value")
                    }
                } ?: Log.d(TAG, "No intent extras")
                
                // A start that fails, for example because the activity is not exported or not
                // found, lands in the nested catch rather than the outer one. Its recovery can
                // therefore still settle the parked promise itself.
                try {
                    @Suppress("DEPRECATION") 
                    activity.startActivityForResult(intentToUse, RENBEZA_PAYMENT_REQUEST)
                    Log.d(TAG, "Successfully started Renbeza activity with $approachUsed")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to start activity with $approachUsed: ${e.message}")
                    
                    // Last resort: launch the app normally
                    val launchIntent = pm.getLaunchIntentForPackage(renbezaPackage)
                    if (launchIntent != null) {
                        Log.d(TAG, "Emergency fallback: Launching app normally")
                        // startActivity gives no result callback, so onActivityResult will never
                        // see this payment. For that reason the promise resolves at once with
                        // status launched and the field is cleared.
                        activity.startActivity(launchIntent)
                        
                        // Immediately resolve with launched status
                        pendingPaymentPromise?.let { promiseLocal ->
                            val launchResult = Arguments.createMap().apply {
                                putString("status", "launched")
                                putString("message", "Renbeza app launched - please complete payment manually")
                            }
                            promiseLocal.resolve(launchResult)
                        }
                        pendingPaymentPromise = null
                    } else {
                        // With no launch intent either, the parked promise is rejected and cleared
                        // so that it does not wait forever.
                        pendingPaymentPromise?.reject("LAUNCH_FAILED", "Could not launch Renbeza app")
                        pendingPaymentPromise = null
                    }
                }
            } else {
                // Reached when no form resolved and the package has no launch intent. The label
                // only picks Sandbox or Production for the messages.
                val appName = if (sandbox) "Sandbox" else "Production"
                Log.e(TAG, "Renbeza $appName app not installed or not responding to any intent")
                pendingPaymentPromise?.reject("RENBEZA_NOT_INSTALLED", "Renbeza $appName app not installed")
                pendingPaymentPromise = null
            }

        } catch (e: Exception) {
            Log.e(TAG, "Failed to start payment AppSwitch", e)
            // This call's promise, which may fail before it is stored; an older pending one stays.
            promise.reject("PAYMENT_ERROR", "Failed to start payment: ${e.message}", e)
            if (pendingPaymentPromise === promise) pendingPaymentPromise = null
        }
    }

    /**
     * Starts one refund through a single launcher-style intent that carries extras. Unlike
     * processPayment, there is no URL form and no fallback. The promise waits in
     * pendingRefundPromise until handleRefundResult or cancelTransaction settles it.
     */
    @ReactMethod
    fun processRefund(refundData: ReadableMap, promise: Promise) {
        if (!isInitialized) {
            promise.reject("NOT_INITIALIZED", "Renbeza client not initialized")
            return
        }

        val activity = currentActivity
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "No current activity available")
            return
        }

        try {
            // Use AppSwitch pattern for refund
            val amount = refundData.getDouble("amount")
            val currency = refundData.getString("currency") ?: "EUR"
            val originalTransactionId = refundData.getString("originalTransactionId")
            val sandbox = refundData.getBoolean("sandbox")

            // Choose Renbeza package based on sandbox flag
            val renbezaPackage = if (sandbox) "io.renbeza.sandbox" else "io.renbeza.client"
            
            Log.d(TAG, "Starting AppSwitch for refund: $amount $currency (sandbox: $sandbox)")

            // This check happens before the promise is stored, so rejecting here leaves any refund
            // already pending unchanged. Both null and the empty string are refused.
            if (originalTransactionId.isNullOrEmpty()) {
                promise.reject("REFUND_ERROR", "Original transaction ID required for refund")
                return
            }

            // Store promise for later resolution; a refund still pending is replaced and settled
            pendingRefundPromise?.reject("REFUND_REPLACED", "A newer refund replaced this one")
            // After this assignment, the only way the promise settles inside this method is the
            // not-resolvable branch below. Otherwise it waits for the activity result.
            pendingRefundPromise = promise

            // Create Intent for refund operation
            val intent = Intent().apply {
                action = Intent.ACTION_MAIN
                addCategory(Intent.CATEGORY_LAUNCHER) 
                setPackage(renbezaPackage)
                
                // Add refund parameters
                putExtra("refund_amount", Math.round(amount * 100).toInt()) // Convert to cents
                putExtra("refund_currency", currency)
                putExtra("original_transaction_id", originalTransactionId)
                putExtra("operation_type", "REFUND")
                
                // Add integration configuration if present
                renbezaConfig?.let { config ->
                    putExtra("integratorId", config["integratorId"] as String)
                    putExtra("merchant", config["merchant"] as String)
                    putExtra("secret", config["secret"] as String)
                    putExtra("target", if (sandbox) "SANDBOX" else "PRODUCTION")
                }
                
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }

            // Check if the Renbeza app can handle the intent
            if (activity.packageManager.resolveActivity(intent, 0) != null) {
                Log.d(TAG, "Starting Renbeza app ($renbezaPackage) for refund")
                
                @Suppress("DEPRECATION")
                activity.startActivityForResult(intent, RENBEZA_REFUND_REQUEST)
            } else {
                val appName = if (sandbox) "Sandbox" else "Production"
                Log.e(TAG, "Renbeza $appName app not installed")
                pendingRefundPromise?.reject("RENBEZA_NOT_INSTALLED", "Renbeza $appName app not installed")
                // The field is cleared after rejecting, so a later cancel or result does not touch
                // a promise that has already been settled.
                pendingRefundPromise = null
            }

        } catch (e: Exception) {
            Log.e(TAG, "Failed to start refund AppSwitch", e)
            promise.reject("REFUND_ERROR", "Failed to start refund: ${e.message}", e)
            if (pendingRefundPromise === promise) pendingRefundPromise = null
        }
    }

    /**
     * Package presence is checked live. The target and the integration info come from the stored
     * config, and the currency and locale lists are the same constants on every call.
     */
    @ReactMethod
    fun getCapabilities(promise: Promise) {
        if (!isInitialized) {
            promise.reject("NOT_INITIALIZED", "Renbeza client not initialized")
            return
        }

        try {
            // For AppSwitch, capabilities depend on what Renbeza app supports
            val packageManager = reactApplicationContext.packageManager
            val isSandboxInstalled = try {
                packageManager.getPackageInfo("io.renbeza.sandbox", 0)
                true
            } catch (e: Exception) { false }
            
            val isProductionInstalled = try {
                packageManager.getPackageInfo("io.renbeza.client", 0)
                true
            } catch (e: Exception) { false }

            val config = renbezaConfig
            // The safe as? cast gives the fallback instead of throwing when a value is absent or
            // not a String. For example, with no target stored the result reports UNKNOWN.
            val targetValue = (config?.get("target") as? String) ?: "UNKNOWN"
            val capabilities = Arguments.createMap().apply {
                putString("target", targetValue)
                putBoolean("sandboxInstalled", isSandboxInstalled)
                putBoolean("productionInstalled", isProductionInstalled)
                // The currency and locale lists are fixed here and are not queried from the
                // Renbeza app.
                putArray("supportedCurrencies", Arguments.createArray().apply {
                    pushString("EUR")
                    pushString("USD")
                    pushString("GBP")
                })
                putArray("supportedLocales", Arguments.createArray().apply {
                    pushString("de_DE")
                    pushString("en_US")
                    pushString("en_GB")
                })
                
                // Add integration info
                putMap("integrationInfo", Arguments.createMap().apply {
                    putString("type", "AppSwitch")
                    putString("integratorId", (config?.get("integratorId") as? String) ?: "unknown")
                    putString("merchant", (config?.get("merchant") as? String) ?: "unknown")
                })
            }

            promise.resolve(capabilities)

        } catch (e: Exception) {
            Log.e(TAG, "Failed to get capabilities", e)
            promise.reject("CAPABILITIES_ERROR", "Failed to get capabilities: ${e.message}", e)
        }
    }

    // Helper method to check what Renbeza packages are available
    @ReactMethod 
    fun debugRenbezaApps(promise: Promise) {
        try {
            val packageManager = reactApplicationContext.packageManager
            val result = Arguments.createMap()
            
            // Check sandbox package
            val isSandboxInstalled = try {
                packageManager.getPackageInfo("io.renbeza.sandbox", 0)
                true
            } catch (e: Exception) {
                false
            }
            
            // Check production package  
            val isProductionInstalled = try {
                packageManager.getPackageInfo("io.renbeza.client", 0)
                true
            } catch (e: Exception) {
                false
            }
            
            result.putBoolean("sandboxInstalled", isSandboxInstalled)
            result.putBoolean("productionInstalled", isProductionInstalled)
            
            Log.d(TAG, "Debug info - Sandbox: $isSandboxInstalled, Production: $isProductionInstalled")
            promise.resolve(result)
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get debug info", e)
            promise.reject("DEBUG_ERROR", "Failed to get debug info: ${e.message}", e)
        }
    }

    /**
     * It resolves with status cancelled whether or not anything was pending. Each pending promise
     * is rejected with CANCELLED before its field is set to null.
     */
    @ReactMethod
    fun cancelTransaction(promise: Promise) {
        if (!isInitialized) {
            promise.reject("NOT_INITIALIZED", "Renbeza client not initialized")
            return
        }

        // Only the local promises are settled here, and the Renbeza activity keeps running. A
        // result that arrives later finds no pending promise and is only logged.
        try {
            // For AppSwitch, we can't directly cancel, but we can clear pending promises
            // The actual cancellation should happen within the Renbeza app
            pendingPaymentPromise?.reject("CANCELLED", "Transaction cancelled by user")
            // Clearing the field is what makes a later result from the still-running activity find
            // nothing, so it is only logged and not used to settle an old promise.
            pendingPaymentPromise = null
            
            pendingRefundPromise?.reject("CANCELLED", "Refund cancelled by user")
            pendingRefundPromise = null
            
            val result = Arguments.createMap().apply {
                putString("status", "cancelled")
                putString("message", "Pending operations cancelled. Active transactions must be cancelled within Renbeza app")
            }

            // The same fixed result is returned even when neither promise was pending.
            promise.resolve(result)

        } catch (e: Exception) {
            Log.e(TAG, "Failed to cancel transaction", e)
            promise.reject("CANCEL_ERROR", "Failed to cancel transaction: ${e.message}", e)
        }
    }

    // ActivityEventListener implementation
    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        // The activity argument is not used. data may be null, for example when the started
        // activity finishes without setting a result, and the handlers treat that case as a
        // failure.
        Log.d(TAG, "onActivityResult: requestCode=$requestCode, resultCode=$resultCode")
        
        // Results for every activity pass through this listener, and request codes other than the
        // two Renbeza ones are ignored.
        when (requestCode) {
            RENBEZA_PAYMENT_REQUEST -> {
                handlePaymentResult(resultCode, data)
            }
            RENBEZA_REFUND_REQUEST -> {
                handleRefundResult(resultCode, data)
            }
        }
    }

    /**
     * The interface requires this method, and it does nothing here. Intents delivered to the
     * running activity are not examined by this module.
     */
    override fun onNewIntent(intent: Intent?) {
    }

    /**
     * Handles only the result for RENBEZA_PAYMENT_REQUEST. The promise is taken and the field
     * cleared before anything else, so a second result for the same request finds no promise and
     * is only logged.
     */
    private fun handlePaymentResult(resultCode: Int, data: Intent?) {
        val promise = pendingPaymentPromise

        pendingPaymentPromise = null

        if (promise == null) {
            Log.e(TAG, "No pending payment promise")
            return
        }

        try {
            // Success requires both RESULT_OK and non-null data. RESULT_OK with null data,
            // RESULT_CANCELED or any other code falls through to the failure branch. For example,
            // leaving the Renbeza app with back and no result rejects with the default message.
            val result = when {
                resultCode == Activity.RESULT_OK && data != null -> {
                    // Payment successful
                    val transactionId = data.getStringExtra("transactionId") ?: "unknown"
                    // The Renbeza app reports the amount in cents and it is converted back to
                    // major units. For example, 1999 becomes 19.99. A missing extra yields 0.0.
                    val amount = data.getIntExtra("amount", 0) / 100.0
                    val currency = data.getStringExtra("currency") ?: "EUR"
                    // The status text passes through unchanged from the Renbeza app, but state is
                    // always COMPLETED on this branch whatever status says.
                    val status = data.getStringExtra("status") ?: "success"
                    
                    Log.d(TAG, "Payment successful: $transactionId, $amount $currency")
                    
                    // The event and the resolved value are separate maps with equal content,
                    // because each WritableMap can be sent over the bridge only once.
                    val paymentSuccessEvent = Arguments.createMap().apply {
                        putString("status", status)
                        putString("transactionId", transactionId)
                        putDouble("amount", amount)
                        putString("currency", currency)
                        putString("state", "COMPLETED")
                    }
                    
                    // also emits PAYMENT_SUCCESS after the resolved map has been built and before
                    // the promise resolves below.
                    Arguments.createMap().apply {
                        putString("status", status)
                        putString("transactionId", transactionId)
                        putDouble("amount", amount)
                        putString("currency", currency)
                        putString("state", "COMPLETED")
                    }.also {
                        // Send event to JavaScript
                        sendEvent(EVENT_PAYMENT_SUCCESS, paymentSuccessEvent)
                    }
                }
                else -> {
                    // Payment cancelled or failed
                    val error = data?.getStringExtra("error") ?: "Payment cancelled or failed"
                    Log.e(TAG, "Payment failed: $error")
                    
                    val paymentFailureEvent = Arguments.createMap().apply {
                        putString("error", error)
                        putString("code", "PAYMENT_FAILED")
                    }
                    
                    // Send error event to JavaScript
                    sendEvent(EVENT_PAYMENT_FAILURE, paymentFailureEvent)
                    
                    promise.reject("PAYMENT_FAILED", error)
                    return
                }
            }

            promise.resolve(result)

        } catch (e: Exception) {
            Log.e(TAG, "Error handling payment result", e)
            // The field was already cleared before this try block, so an exception here still
            // settles the promise exactly once, with RESULT_ERROR.
            promise.reject("RESULT_ERROR", "Error processing payment result: ${e.message}", e)
        }
    }

    /**
     * Refund counterpart of handlePaymentResult, with the same take-then-clear of the pending
     * promise and the same success test. It emits no events, and its status is fixed at
     * refund_success instead of being read from the data.
     */
    private fun handleRefundResult(resultCode: Int, data: Intent?) {
        // The promise is taken and the field cleared before anything else. A second refund result,
        // or one that arrives after cancelTransaction, only logs the message below.
        val promise = pendingRefundPromise

        pendingRefundPromise = null

        if (promise == null) {
            Log.e(TAG, "No pending refund promise")
            return
        }

        try {
            val result = when {
                resultCode == Activity.RESULT_OK && data != null -> {
                    // Refund successful
                    val transactionId = data.getStringExtra("transactionId") ?: "unknown"
                    // Cents are converted back to major units. For example, 2500 becomes 25.0, and
                    // a missing extra becomes 0.0.
                    val amount = data.getIntExtra("amount", 0) / 100.0
                    val currency = data.getStringExtra("currency") ?: "EUR"
                    
                    Log.d(TAG, "Refund successful: $transactionId, $amount $currency")
                    
                    Arguments.createMap().apply {
                        putString("status", "refund_success")
                        putString("transactionId", transactionId)
                        putDouble("amount", amount)
                        putString("currency", currency)
                        putString("state", "COMPLETED")
                    }
                }
                else -> {
                    // Refund cancelled or failed
                    val error = data?.getStringExtra("error") ?: "Refund cancelled or failed"
                    Log.e(TAG, "Refund failed: $error")
                    // Rejects with the error extra or the default text. The return skips the
                    // resolve, so the promise settles exactly once.
                    promise.reject("REFUND_FAILED", error)
                    return
                }
            }

            promise.resolve(result)

        } catch (e: Exception) {
            Log.e(TAG, "Error handling refund result", e)
            promise.reject("RESULT_ERROR", "Error processing refund result: ${e.message}", e)
        }
    }

}
