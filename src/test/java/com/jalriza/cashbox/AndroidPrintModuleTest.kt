/*
 * Drives the HTML print bridge end to end under Robolectric: input checks, loading the HTML into a
 * WebView, queuing a print job, writing the job's output to a file and the WebView's lifetime.
 * Custom shadows record the WebView's loaded data and the jobs handed to the print manager. The
 * module's private list of active WebViews is read by reflection. The steps must keep the order
 * shown: enable a printer before the job, idle the main looper before the promise resolves, and
 * call onFinish before the WebView is destroyed.
 */
package com.jalriza.cashbox

import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.provider.Settings
import android.webkit.WebView
import com.facebook.react.bridge.JavaScript
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EnginePrintShadowWebView::class, PrintServiceShadow::class])
class AndroidPrintModuleTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val js = JavaScript.of(activity)
  private val html = "<h1>Bon 7</h1><p>Summe 12,50 EUR</p>"

  @Test
  fun loadsTheHtmlForAPrintServiceAndChecksItsInputs() {
    // Before any print service is listed in the secure setting, the call fails with NO_PRINTER.
    assertEquals("NO_PRINTER", js.call("AndroidPrintModule", "printHtml", "Bon 7", html).code)
    Settings.Secure.putString(activity.contentResolver, "enabled_print_services", "com.example.print/.PrintService")
    // Once a service is enabled, blank HTML fails with MISSING_HTML.
    assertEquals("MISSING_HTML", js.call("AndroidPrintModule", "printHtml", "Bon 7", "  ").code)

    val promise = js.call("AndroidPrintModule", "printHtml", "Bon 7", html)
    val module = js.module("AndroidPrintModule")
    // Reads the private activeWebViews field by reflection; exactly one WebView must be live for
    // this job.
    val webView = module.javaClass.getDeclaredField("activeWebViews").run { isAccessible = true; get(module) as List<*> }.single() as WebView
    assertEquals(html, shadowOf(webView).lastLoadDataWithBaseURL.data)
    // The engine stand-in reports the page finished and the job reaches the print service.
    assertEquals("queued", promise.await { ShadowLooper.idleMainLooper() }.value)
    // The print manager's shadow records started jobs, and exactly one is expected, named after
    // the title and set to monochrome.
    val job = Shadow.extract<PrintServiceShadow>(activity.getSystemService(PrintManager::class.java)).jobs.single()
    assertEquals("Bon 7", job.name)
    assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, job.attributes!!.colorMode)
    // The print service writes the job; the destination stays open (closing it needs --add-opens java.base/java.io).
    val file = File(activity.cacheDir, "Bon 7")
    val out = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_WRITE_ONLY)
    // Passes all pages, no cancellation signal and a callback that ignores the results; the next
    // assertion reads what the adapter wrote.
    job.adapter.onWrite(arrayOf(PageRange.ALL_PAGES), out, null, object : PrintDocumentAdapter.WriteResultCallback() {})
    // The heading and paragraph text come out separated by a blank line and are compared after
    // trimming.
    assertEquals("Bon 7\n\nSumme 12,50 EUR", file.readText().trim())
    // The WebView stays while the print system uses the adapter, however long, and goes when it finishes.
    ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES)
    assertFalse(shadowOf(webView).wasDestroyCalled())
    job.adapter.onFinish()
    ShadowLooper.idleMainLooper()
    assertTrue(shadowOf(webView).wasDestroyCalled())
  }
}
