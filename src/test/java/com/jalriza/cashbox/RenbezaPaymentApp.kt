package com.jalriza.cashbox

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import org.robolectric.Shadows.shadowOf

/**
 * Plays the Renbeza payment app (another program): installs it in Robolectric's package manager with an activity
 * that takes its renbeza:// or renbeza-sandbox:// payment links and its launcher intent, and answers the activity
 * the cash register started as that app would.
 */
class RenbezaPaymentApp(private val host: Activity, private val packageName: String, scheme: String) {
    private var transactions = 0

    init {
        val pm = shadowOf(host.packageManager)
        pm.installPackage(PackageInfo().also {
            it.packageName = packageName
            it.applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
        })
        val activity = ComponentName(packageName, "$packageName.AppSwitchActivity")
        pm.addActivityIfNotPresent(activity)
        pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme(scheme)
        })
        pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** The intent the cash register started for a result. */
    fun request(): Intent {
        val started = checkNotNull(shadowOf(host).nextStartedActivityForResult) { "No activity started for a result" }
        check(started.intent.`package` == packageName) { "Started ${started.intent} instead of $packageName" }
        // The system answers RESULT_CANCELED at once to a request started in a new task.
        check(started.intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK == 0) { "Started ${started.intent} in a new task" }
        return started.intent
    }

    /**
     * Completes the request: RESULT_OK with a new transaction id and the amount (cents) and currency the request
     * carried (payment link or refund extras), or RESULT_CANCELED with an error. The result goes to the host
     * activity's onActivityResult.
     */
    fun answer(request: Intent, approve: Boolean): String {
        val link = request.data
        val cents = link?.getQueryParameter("amount")?.toInt() ?: request.getIntExtra("refund_amount", 0)
        val currency = link?.getQueryParameter("currency") ?: request.getStringExtra("refund_currency")
        val id = "${packageName.substringAfterLast('.')}-tx-${++transactions}"
        val data = Intent().apply {
            if (approve) {
                putExtra("transactionId", id)
                putExtra("amount", cents)
                putExtra("currency", currency)
            } else putExtra("error", "Declined by the customer")
        }
        shadowOf(host).receiveResult(request, if (approve) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
        return id
    }
}
