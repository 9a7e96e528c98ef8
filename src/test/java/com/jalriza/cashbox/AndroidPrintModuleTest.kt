package com.jalriza.cashbox

import android.provider.Settings
import android.webkit.WebView
import com.facebook.react.bridge.JavaScript
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidPrintModuleTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val js = JavaScript.of(activity)
  private val html = "<h1>Bon 7</h1><p>Summe 12,50 EUR</p>"

  @Test
  fun loadsTheHtmlForAPrintServiceAndChecksItsInputs() {
    assertEquals("NO_PRINTER", js.call("AndroidPrintModule", "printHtml", "Bon 7", html).code)
    Settings.Secure.putString(activity.contentResolver, "enabled_print_services", "com.example.print/.PrintService")
    assertEquals("MISSING_HTML", js.call("AndroidPrintModule", "printHtml", "Bon 7", "  ").code)

    val promise = js.call("AndroidPrintModule", "printHtml", "Bon 7", html)
    val module = js.module("AndroidPrintModule")
    val webView = module.javaClass.getDeclaredField("activeWebViews").run { isAccessible = true; get(module) as List<*> }.single() as WebView
    assertEquals(html, shadowOf(webView).lastLoadDataWithBaseURL.data)
    // The engine reports the page loaded. Robolectric's WebView has no engine to make a print document adapter, so
    // the job stops there and never reaches the PrintManager (which has no print service under Robolectric either).
    shadowOf(webView).webViewClient.onPageFinished(webView, "about:blank")
    assertEquals("PRINT_FAILED", promise.code)
    assertTrue(promise.message!!.startsWith("createPrintDocumentAdapter"))
  }
}
