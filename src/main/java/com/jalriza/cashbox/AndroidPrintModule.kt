/*
 * Prints HTML passed from JavaScript through the Android print framework. printHtml first checks
 * for a foreground activity, non-blank content, the print service and at least one enabled print
 * service. On the UI thread it then loads the HTML into an offscreen WebView with scripts, images
 * and DOM storage turned off. When the page finishes loading, it passes a wrapping adapter to
 * PrintManager. The promise settles once: it resolves with "queued" when the job is handed over,
 * or it is rejected on the first failure. Each WebView stays in activeWebViews until its adapter
 * finishes or loading fails, so it stays referenced while the job runs.
 */
package com.jalriza.cashbox

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.provider.Settings
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = AndroidPrintModule.NAME)
class AndroidPrintModule(private val reactCtx: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactCtx) {

  companion object {
    const val NAME = "AndroidPrintModule"
  }

  /**
   * Main-looper handler used only to defer WebView destruction until after the adapter callback
   * that triggers it has returned.
   */
  private val cleanupHandler = Handler(Looper.getMainLooper())
  /**
   * Holds strong references to WebViews whose pages or print jobs are still in progress;
   * cleanupWebView removes them.
   */
  private val activeWebViews = mutableListOf<WebView>()

  override fun getName(): String = NAME

  @ReactMethod
  fun printHtml(title: String?, html: String?, promise: Promise) {
    val activity = currentActivity
    // Trimming means whitespace-only HTML counts as missing and is rejected below.
    val htmlContent = html?.trim()

    if (activity == null) {
      promise.reject("NO_ACTIVITY", "Kein aktives Fenster für den Android-Druck verfügbar.")
      return
    }

    if (htmlContent.isNullOrEmpty()) {
      promise.reject("MISSING_HTML", "Kein Druckinhalt übergeben.")
      return
    }

    // WebView must be created and used on the main thread, so all setup and the print call run
    // inside this block.
    activity.runOnUiThread {
      try {
        val printManager = activity.getSystemService(Context.PRINT_SERVICE) as? PrintManager

        if (printManager == null) {
          warnUser("Android-Druckdienst ist nicht verfügbar.")
          promise.reject("PRINT_UNAVAILABLE", "Android-Druckdienst ist nicht verfügbar.")
          return@runOnUiThread
        }

        // Fails early, before any WebView is created, when no print service is enabled.
        if (!hasEnabledPrintServices()) {
          warnUser("Kein Android-Drucker verfügbar. Bitte einen Drucker in Android einrichten.")
          promise.reject("NO_PRINTER", "Kein Android-Drucker verfügbar. Bitte einen Drucker einrichten.")
          return@runOnUiThread
        }

        val webView = WebView(activity)
        activeWebViews.add(webView)
        // Only the first of onPageFinished or onReceivedError settles the promise; later or
        // repeated callbacks return at once.
        var settled = false
        webView.settings.javaScriptEnabled = false
        webView.settings.loadsImagesAutomatically = false
        webView.settings.domStorageEnabled = false

        webView.webViewClient = object : WebViewClient() {
          override fun onPageFinished(view: WebView?, url: String?) {
            if (settled) return
            settled = true

            try {
              // A null or blank title falls back to a default, and that name is used for both the
              // adapter and the print job.
              val documentName = if (title.isNullOrBlank()) "jalriza Bon" else title
              val webAdapter = webView.createPrintDocumentAdapter(documentName)
              // The WebView renders the job for as long as the print system uses the adapter (the
              // print dialog may stay open for minutes); it is released once the adapter finishes.
              val adapter = object : PrintDocumentAdapter() {
                override fun onStart() = webAdapter.onStart()
                override fun onLayout(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes?, cancellationSignal: CancellationSignal?, callback: LayoutResultCallback?, extras: Bundle?) =
                  webAdapter.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, extras)
                override fun onWrite(pages: Array<out PageRange>?, destination: ParcelFileDescriptor?, cancellationSignal: CancellationSignal?, callback: WriteResultCallback?) =
                  webAdapter.onWrite(pages, destination, cancellationSignal, callback)
                override fun onFinish() {
                  webAdapter.onFinish()
                  scheduleWebViewCleanup(webView)
                }
              }
              val attributes = PrintAttributes.Builder()
                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                .build()
              // print returns once the job is queued, so "queued" does not mean the user actually
              // printed rather than cancelled.
              printManager.print(documentName, adapter, attributes)
              promise.resolve("queued")
            } catch (e: Throwable) {
              warnUser("Druck konnte nicht gestartet werden.")
              cleanupWebView(webView)
              promise.reject("PRINT_FAILED", e.message, e)
            }
          }

          override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            if (settled) return
            // Errors for sub-resources are ignored; only a main-frame error, or one without a
            // request, fails the job.
            if (request != null && !request.isForMainFrame) return
            settled = true
            warnUser("Druckvorschau konnte nicht erzeugt werden.")
            cleanupWebView(webView)
            promise.reject("HTML_LOAD_FAILED", error?.description?.toString() ?: "Druckvorschau konnte nicht erzeugt werden.")
          }
        }
        // The HTML is loaded as inline data with no base URL.
        webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null)
      } catch (e: Throwable) {
        warnUser("Android-Druck konnte nicht initialisiert werden.")
        promise.reject("PRINT_INIT_FAILED", e.message, e)
      }
    }
  }

  private fun hasEnabledPrintServices(): Boolean {
    // Empty or missing means no print service is enabled; any non-blank value passes the check.
    val enabledServices = Settings.Secure.getString(reactCtx.contentResolver, "enabled_print_services")
    return !enabledServices.isNullOrBlank()
  }

  private fun warnUser(message: String) {
    // Toasts are posted to the main looper so this can be called from any thread.
    Handler(Looper.getMainLooper()).post {
      Toast.makeText(reactCtx, message, Toast.LENGTH_LONG).show()
    }
  }

  private fun scheduleWebViewCleanup(webView: WebView) {
    // Posted, so the WebView is not destroyed inside its own adapter's callback.
    cleanupHandler.post {
      cleanupWebView(webView)
    }
  }

  private fun cleanupWebView(webView: WebView) {
    // The WebView is removed from the list first, so its reference is dropped even if teardown
    // throws. Swapping in a plain client keeps the print client's callbacks from running during
    // destroy, and any teardown errors are swallowed.
    activeWebViews.remove(webView)
    try {
      webView.stopLoading()
      webView.webViewClient = WebViewClient()
      webView.destroy()
    } catch (_: Throwable) {
    }
  }
}
