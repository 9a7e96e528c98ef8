// Stand-in for React Native's DefaultNewArchitectureEntryPoint: whether the new renderer (Fabric) is on. This host
// has no renderer, so it is off.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean = false
}
