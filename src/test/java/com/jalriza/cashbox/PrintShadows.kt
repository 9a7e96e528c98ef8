package com.jalriza.cashbox

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.text.Html
import android.webkit.WebView
import java.io.FileOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Stands in for the WebView engine, which Robolectric's WebView lacks: it reports each loaded page finished (with
 * Robolectric's page-load callbacks) and makes the print adapter, one document of the loaded HTML's text, written
 * as plain UTF-8, not PDF: PdfDocument has no native document under Robolectric's default (legacy) graphics, so its
 * startPage throws "document is closed!".
 */
@Implements(WebView::class)
class EnginePrintShadowWebView : ShadowWebView() {
  @Implementation
  override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
    performSuccessfulPageLoadClientCallbacks()
    super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
  }

  @Implementation
  fun createPrintDocumentAdapter(documentName: String): PrintDocumentAdapter = object : PrintDocumentAdapter() {
    override fun onLayout(old: PrintAttributes?, new: PrintAttributes, cancel: CancellationSignal?, callback: LayoutResultCallback, extras: Bundle?) =
      callback.onLayoutFinished(
        PrintDocumentInfo.Builder(documentName).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build(), true)

    override fun onWrite(pages: Array<PageRange>, destination: ParcelFileDescriptor, cancel: CancellationSignal?, callback: WriteResultCallback) {
      // The destination belongs to the print service, which closes it.
      FileOutputStream(destination.fileDescriptor).write(Html.fromHtml(lastLoadDataWithBaseURL.data, 0).toString().toByteArray())
      callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
    }
  }
}

/** Stands in for the print service behind PrintManager (none under Robolectric): takes each job and keeps it. */
@Implements(PrintManager::class)
class PrintServiceShadow {
  class Job(val name: String, val adapter: PrintDocumentAdapter, val attributes: PrintAttributes?)
  val jobs = mutableListOf<Job>()

  @Implementation
  fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): android.print.PrintJob? {
    jobs += Job(printJobName, documentAdapter, attributes)
    return null
  }
}
