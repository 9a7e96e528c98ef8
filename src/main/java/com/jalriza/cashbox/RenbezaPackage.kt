/*
 * Exposes RenbezaModule, built with the React application context, as a native module, and
 * supplies no view managers.
 */
package com.jalriza.cashbox

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class RenbezaPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
    return mutableListOf(RenbezaModule(reactContext))
  }

  /**
   * Returning an empty list means this package adds no native UI components.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> {
    return mutableListOf()
  }
}
