/*
 * Drives AppUpdateModule.downloadAndInstallApk against a local HttpServer that serves one APK
 * path. The success test checks the saved file, the order of AppUpdateProgress events and the
 * installer intent built on the FileProvider URI. The failure test covers a missing install
 * permission, a non-HTTP URL and an HTTP 404.
 */
package com.jalriza.cashbox

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import com.facebook.react.bridge.JavaScript
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AppUpdateModuleTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val js = JavaScript.of(activity)
  /**
   * Varied bytes, so a shifted or truncated copy fails assertArrayEquals.
   */
  private val apk = ByteArray(100_000) { (it * 31).toByte() }
  /**
   * Port 0 lets the system pick a free port, read back when base is built.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    // Only this path is served; any other path, such as cashbox-9.apk, gets the server's 404.
    createContext("/builds/cashbox-2.0.apk") { exchange ->
      exchange.sendResponseHeaders(200, apk.size.toLong())
      exchange.responseBody.use { it.write(apk) }
    }
    start()
  }
  private val base = "http://127.0.0.1:${server.address.port}/builds/"

  /**
   * stop(0) closes the server at once after every test, so the next one can bind a new port.
   */
  @After
  fun stopServer() = server.stop(0)

  /**
   * await is given idleMainLooper so the work the module posts to the main thread runs while the
   * promise is waited on.
   */
  private fun download(url: String, name: String?) =
    js.call("AppUpdateModule", "downloadAndInstallApk", url, name).await { ShadowLooper.idleMainLooper() }

  @Test
  fun downloadsTheApkAndOpensTheInstallerThroughTheFileProvider() {
    shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
    // The name " Cashbox 2.0 " is trimmed and its space becomes an underscore, giving the file
    // Cashbox_2.0.apk checked below.
    assertEquals("installer_opened", download(base + "cashbox-2.0.apk", " Cashbox 2.0 ").value)

    val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Cashbox_2.0.apk")
    assertArrayEquals(apk, file.readBytes())
    val statuses = js.events("AppUpdateProgress").map { (it as Map<*, *>)["status"] }
    // Expects started, then statuses.size - 3 progress events (possibly none), then downloaded and
    // installer_opened; with five events that is exactly two progress entries.
    assertEquals(listOf("started") + List(statuses.size - 3) { "progress" } + listOf("downloaded", "installer_opened"), statuses)
    // Index statuses.size - 3 is the last progress event, which must report 100.0.
    assertEquals(100.0, (js.events("AppUpdateProgress")[statuses.size - 3] as Map<*, *>)["progress"])
    val installer = shadowOf(activity.application).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, installer.action)
    assertEquals("application/vnd.android.package-archive", installer.type)
    // The authority is the package name plus .fileprovider and the path segment is downloads.
    assertEquals("content://com.jalriza.cashbox.fileprovider/downloads/Cashbox_2.0.apk", installer.data.toString())
  }

  @Test
  fun asksForUnknownSourcesAndRejectsBadUrlsAndHttpErrors() {
    // Without the right to request installs, the module opens the unknown-sources settings for
    // this package and resolves with permission_required instead of downloading.
    shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
    assertEquals("permission_required", download(base + "cashbox-2.0.apk", null).value)
    val settings = shadowOf(activity.application).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
    assertEquals(Uri.parse("package:com.jalriza.cashbox"), settings.data)
    assertEquals("permission_required", (js.events("AppUpdateProgress").last() as Map<*, *>)["status"])

    // An ftp URL is rejected as INVALID_URL.
    assertEquals("INVALID_URL", download("ftp://127.0.0.1/cashbox.apk", null).code)
    val missing = download(base + "cashbox-9.apk", null)
    // The 404 from the unserved path comes back as UPDATE_FAILED with this German message, and a
    // failed progress event follows.
    assertEquals("UPDATE_FAILED" to "HTTP 404 beim APK-Download", missing.code to missing.message)
    assertEquals("failed", (js.events("AppUpdateProgress").last() as Map<*, *>)["status"])
  }
}
