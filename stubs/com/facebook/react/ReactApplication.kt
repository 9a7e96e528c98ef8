// Stand-in for React Native's ReactApplication: the Application that hands the host to the React activity.
package com.facebook.react

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
}
