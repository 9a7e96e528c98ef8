/*
 * Registers AndroidPrintModule, AndroidAlertSoundModule and BluetoothPrinterModule with React
 * Native as one package, without any custom view managers.
 */
package com.jalriza.cashbox

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class AndroidPrintPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
    return mutableListOf(
      AndroidPrintModule(reactContext),
      AndroidAlertSoundModule(reactContext),
      BluetoothPrinterModule(reactContext)
    )
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> {
    return mutableListOf()
  }
}
