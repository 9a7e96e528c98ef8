/*
 * Sets up the React Native host and registers the app's native packages with it, RenbezaPackage
 * among them.
 */
package com.jalriza.cashbox

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
    // A package's modules are available to JavaScript only if it is listed here.
    override fun getPackages(): List<ReactPackage> =
      listOf(AndroidPrintPackage(), AppUpdatePackage(), TsePackage(), RenbezaPackage())
  }
}
