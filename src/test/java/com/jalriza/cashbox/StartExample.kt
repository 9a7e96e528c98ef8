/*
 * Runs a single scripted session that prints what a JavaScript caller would see rather than
 * asserting it. The shared js handle and one event listener carry every module call, and the local
 * call helper waits on each promise before printing it. The order matters: permissions, the
 * print-service setting, bonded devices and the HTTP server are each set up just before the call
 * that needs them.
 */
package com.jalriza.cashbox

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.pm.ActivityInfo
import android.print.PrintManager
import android.provider.Settings
import com.facebook.react.bridge.JavaScript
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToneGenerator

/**
 * Starts the app (MainApplication + MainActivity on a phone under Robolectric) and plays its JavaScript side: calls
 * modules by their JS names with real values and prints each result and event.
 * Run: mvn -B -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw411dp", shadows = [EnginePrintShadowWebView::class, PrintServiceShadow::class])
class StartExample {
  @Test
  fun start() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val portrait = activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    println("Started ${activity.application.javaClass.simpleName} + ${activity.javaClass.simpleName}, portrait=$portrait")
    val js = JavaScript.of(activity)
    // Registered before any call, so every event the modules raise is printed under the call that
    // caused it.
    js.addListener { println("  event $it") }
    println("NativeModules: ${js.moduleNames}")
    fun call(module: String, method: String, vararg args: Any?) {
      // Waits with idleMainLooper so callbacks posted to the main thread can settle the promise
      // before it is printed.
      val promise = js.call(module, method, *args).await { ShadowLooper.idleMainLooper() }
      println("$module.$method(${args.joinToString { JavaScript.stringify(it) }}) -> $promise")
    }

    // Lists a print service as enabled in the secure setting before printHtml runs.
    Settings.Secure.putString(activity.contentResolver, "enabled_print_services", "com.example.print/.PrintService")
    call("AndroidPrintModule", "printHtml", "Bon 7", "<h1>Bon 7</h1><p>Summe 12,50 EUR</p>")
    // The PrintServiceShadow behind PrintManager keeps each job, and its name and attributes are
    // printed from there.
    Shadow.extract<PrintServiceShadow>(activity.getSystemService(PrintManager::class.java)).jobs.forEach { println("  print job: ${it.name}, ${it.attributes}") }
    call("AndroidAlertSoundModule", "playNewEntryTone")
    println("  tones played: ${ShadowToneGenerator.getPlayedTones()}")
    call("TseModule", "getDefaultClientId")
    call("RenbezaModule", "checkReadiness")
    // checkReadiness runs both before and after initialize, so both answers appear in the output.
    call("RenbezaModule", "initialize", mapOf("integratorId" to "jalriza-pos", "merchant" to "M-1042", "secret" to "s3cret"))
    call("RenbezaModule", "checkReadiness")

    shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    // Unlike the Bluetooth test, no device class is set on this printer.
    val printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:AB")
    shadowOf(printer).setName("POS-58")
    shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED)
    shadowOf(activity.getSystemService(BluetoothManager::class.java)!!.adapter).setBondedDevices(setOf(printer))
    call("BluetoothPrinterModule", "getBondedPrinters")

    val apk = ByteArray(80_000) { it.toByte() }
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    // Serves one APK path whose Content-Length matches the byte array.
    server.createContext("/cashbox-2.0.apk") { it.sendResponseHeaders(200, apk.size.toLong()); it.responseBody.use { out -> out.write(apk) } }
    server.start()
    shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
    call("AppUpdateModule", "downloadAndInstallApk", "http://127.0.0.1:${server.address.port}/cashbox-2.0.apk", "Cashbox 2.0")
    // The call above has already waited for its promise, so the server can stop right after it.
    server.stop(0)
    // With installs allowed, the next started activity is the installer intent the update module
    // opened.
    val installer = shadowOf(activity.application).nextStartedActivity
    println("  started: ${installer.action} ${installer.data} ${installer.type}")

    // Back runs at the runner's default SDK, and its effect is printed as the finishing flag.
    activity.onBackPressed()
    println("Back button (API ${android.os.Build.VERSION.SDK_INT}): finishing=${activity.isFinishing}")
  }
}
