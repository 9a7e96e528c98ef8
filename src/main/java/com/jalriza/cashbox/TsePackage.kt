/*
 * Exposes three native modules, each built on the given React context, to the React Native bridge
 * and contributes no view managers.
 */
package com.jalriza.cashbox

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class TsePackage : ReactPackage {
  /**
   * Each call creates new module instances rather than reusing earlier ones.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
    return mutableListOf(
      TseModule(reactContext),
      TseModuleBackup(reactContext),
      UsbDeviceManagerModule(reactContext)
    )
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> {
    return mutableListOf()
  }
}
