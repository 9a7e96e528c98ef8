package com.jalriza.cashbox

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // Tablets follow the user's rotation setting, phones stay in portrait.
    requestedOrientation =
      if (isTabletDevice()) {
        ActivityInfo.SCREEN_ORIENTATION_FULL_USER
      } else {
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
      }

    // Set before super.onCreate so the theme applies when the window and views are created.
    setTheme(com.jalriza.cashbox.R.style.AppTheme);
    // Saved state is dropped. The activity never restores earlier views or fragments, even after
    // the process was recreated.
    super.onCreate(null)
  }

  private fun isTabletDevice(): Boolean {
    // Smallest width does not change with rotation, so the classification stays stable. For
    // example, 411 dp stays a phone and 800 dp is a tablet.
    return resources.configuration.smallestScreenWidthDp >= 600
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the [ReactActivityDelegate]: a [DefaultReactActivityDelegate] wrapped in a
   * [ReactActivityDelegateWrapper].
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
          this,
          false,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              fabricEnabled
          ){})
  }

  /**
   * Align back button behavior with Android S
   * where moving root activities to background instead of finishing activities.
   */
  override fun invokeDefaultOnBackPressed() {
    // R is Android 11 (API 30).
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) {
        // For non-root activities, use the default implementation to finish them.
        super.invokeDefaultOnBackPressed()
      }
      return
    }

    // Use the default back button implementation on Android S and later.
    super.invokeDefaultOnBackPressed()
  }
}
