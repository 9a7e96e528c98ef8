/*
 * Downloads an APK over HTTP(S) on a background thread and opens the system installer for it,
 * reporting each stage to JavaScript as AppUpdateProgress events. downloadAndInstallApk checks the
 * URL, then streams the response into app-specific storage and emits progress as it goes. It then
 * calls launchInstaller, which either sends the user to the unknown-sources setting or starts the
 * install intent through FileProvider. The promise settles once with the final outcome. Events
 * carry the status, the progress, byte counts and, when set, a file path or message.
 */
package com.jalriza.cashbox

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

@ReactModule(name = AppUpdateModule.NAME)
class AppUpdateModule(private val reactCtx: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactCtx) {

  companion object {
    const val NAME = "AppUpdateModule"
    /**
     * Event name that JavaScript subscribes to through NativeEventEmitter.
     */
    private const val EVENT_PROGRESS = "AppUpdateProgress"
  }

  override fun getName(): String = NAME

  @ReactMethod
  fun addListener(eventName: String) {
    // Required by RN NativeEventEmitter.
  }

  @ReactMethod
  fun removeListeners(count: Double) {
    // Required by RN NativeEventEmitter.
  }

  @ReactMethod
  fun downloadAndInstallApk(url: String, preferredFileName: String?, promise: Promise) {
    val apkUrl = url.trim()
    // Only the scheme is checked, case-insensitively; any other URL is rejected at once, and no
    // thread starts.
    if (!apkUrl.startsWith("https://", ignoreCase = true) && !apkUrl.startsWith("http://", ignoreCase = true)) {
      promise.reject("INVALID_URL", "URL muss mit http(s) beginnen.")
      return
    }

    // The network and file work runs on its own thread, so the method returns before the download
    // begins.
    Thread {
      var connection: HttpURLConnection? = null
      try {
        emitStatus("started", 0.0, 0.0, -1.0)

        connection = (URL(apkUrl).openConnection() as HttpURLConnection).apply {
          instanceFollowRedirects = true
          connectTimeout = 15000
          readTimeout = 60000
          requestMethod = "GET"
        }
        connection.connect()

        val responseCode = connection.responseCode
        // Any status outside 2xx throws into the catch below, which emits "failed" and rejects the
        // promise.
        if (responseCode !in 200..299) {
          throw IllegalStateException("HTTP $responseCode beim APK-Download")
        }

        // This is -1 when the server sends no Content-Length.
        val totalBytes = connection.contentLengthLong
        // getExternalFilesDir can return null when external storage is unavailable, so internal
        // app storage is the fallback.
        val targetDir = reactCtx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
          ?: reactCtx.filesDir
        val fileName = sanitizeFileName(preferredFileName, apkUrl)
        val apkFile = File(targetDir, fileName)
        // A file left by an earlier download with the same name is replaced.
        if (apkFile.exists()) {
          apkFile.delete()
        }

        BufferedInputStream(connection.inputStream).use { input ->
          FileOutputStream(apkFile).use { output ->
            val buffer = ByteArray(32 * 1024)
            var downloadedBytes = 0L
            var lastPercent = -1
            while (true) {
              val read = input.read(buffer)
              if (read == -1) break
              output.write(buffer, 0, read)
              downloadedBytes += read
              if (totalBytes > 0) {
                // Multiplying before dividing keeps integer division from rounding early:
                // 1,536,000 of 3,072,000 bytes gives 50. coerceIn caps a body that is longer than
                // the declared length at 100.
                val percent = ((downloadedBytes * 100) / totalBytes).toInt().coerceIn(0, 100)
                // Events fire only when the whole percent changes, so a known length yields at
                // most 101 progress events.
                if (percent != lastPercent) {
                  lastPercent = percent
                  emitStatus("progress", percent.toDouble(), downloadedBytes.toDouble(), totalBytes.toDouble())
                }
              } else {
                // With no known length, every read emits an event with progress -1.
                emitStatus("progress", -1.0, downloadedBytes.toDouble(), -1.0)
              }
            }
            output.flush()
          }
        }

        // The file's size, as a server may send no length (chunked transfer) and totalBytes is -1 then.
        val downloadedBytes = apkFile.length().toDouble()
        emitStatus("downloaded", 100.0, downloadedBytes, downloadedBytes, filePath = apkFile.absolutePath)
        launchInstaller(apkFile, promise)
      } catch (e: Throwable) {
        emitStatus("failed", -1.0, -1.0, -1.0, message = e.message ?: "Unbekannter Fehler")
        promise.reject("UPDATE_FAILED", e.message, e)
      } finally {
        // Runs on success and on failure, so the connection is always closed.
        connection?.disconnect()
      }
    }.start()
  }

  private fun launchInstaller(apkFile: File, promise: Promise) {
    try {
      val pm = reactCtx.packageManager
      // Without install permission, this opens the unknown-sources screen for this app and
      // resolves "permission_required". The downloaded file is left in place, and nothing here
      // retries the install.
      if (!pm.canRequestPackageInstalls()) {
        val settingsIntent = Intent(
          Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:${reactCtx.packageName}")
        ).apply {
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        reactCtx.startActivity(settingsIntent)
        emitStatus("permission_required", 100.0, 0.0, 0.0, filePath = apkFile.absolutePath)
        promise.resolve("permission_required")
        return
      }

      // getUriForFile throws if no FileProvider with this authority covers the file's directory;
      // that lands in the catch as INSTALL_LAUNCH_FAILED.
      val contentUri = FileProvider.getUriForFile(
        reactCtx,
        "${reactCtx.packageName}.fileprovider",
        apkFile
      )
      val installIntent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(contentUri, "application/vnd.android.package-archive")
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Lets the installer read the content URI without broader file access.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      reactCtx.startActivity(installIntent)
      emitStatus("installer_opened", 100.0, 0.0, 0.0, filePath = apkFile.absolutePath)
      promise.resolve("installer_opened")
    } catch (e: Throwable) {
      emitStatus("failed", -1.0, -1.0, -1.0, filePath = apkFile.absolutePath, message = e.message ?: "Installationsfehler")
      promise.reject("INSTALL_LAUNCH_FAILED", e.message, e)
    }
  }

  private fun sanitizeFileName(preferredFileName: String?, downloadUrl: String): String {
    val raw = preferredFileName?.trim().takeUnless { it.isNullOrEmpty() }
      ?: downloadUrl.substringAfterLast('/').substringBefore('?').takeUnless { it.isNullOrEmpty() }
      ?: "jalriza-cashbox-update.apk"
    val cleaned = raw.replace(Regex("[^A-Za-z0-9._-]"), "_")
    return if (cleaned.lowercase().endsWith(".apk")) cleaned else "$cleaned.apk"
  }

  private fun emitStatus(
    status: String,
    progress: Double,
    downloadedBytes: Double,
    totalBytes: Double,
    filePath: String? = null,
    message: String? = null
  ) {
    val payload = Arguments.createMap().apply {
      putString("status", status)
      putDouble("progress", progress)
      putDouble("downloadedBytes", downloadedBytes)
      putDouble("totalBytes", totalBytes)
      // filePath and message are added only when given, so JavaScript sees those keys only for the
      // stages that pass them.
      if (filePath != null) {
        putString("filePath", filePath)
      }
      if (message != null) {
        putString("message", message)
      }
    }

    // Called from the download thread as well as from launchInstaller.
    reactCtx
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(EVENT_PROGRESS, payload)
  }
}
