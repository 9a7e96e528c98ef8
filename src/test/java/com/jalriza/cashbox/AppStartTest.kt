/*
 * Launches MainActivity under Robolectric and checks what start-up leaves behind: orientation by
 * screen width, the exact native module set, activity results reaching RenbezaModule's log,
 * back-button behaviour per API level and the new-entry tone. Each test builds its own activity
 * through launch, so no state is shared.
 */
package com.jalriza.cashbox

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.ToneGenerator
import com.facebook.react.bridge.JavaScript
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  /**
   * setup() runs the activity through create, start and resume before get() returns it.
   */
  private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  /**
   * The sw411dp qualifier gives a phone-width screen, which must lock to portrait; the sw800dp
   * test expects FULL_USER instead.
   */
  @Test
  @Config(qualifiers = "sw411dp")
  fun phoneStartsInPortraitWithEveryModuleAndActivityResultsReachRenbeza() {
    val activity = launch()
    assertTrue(activity.application is MainApplication)
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    // Compared as a set: order is free, but a missing or extra module fails.
    assertEquals(
      setOf(
        "AndroidPrintModule", "AndroidAlertSoundModule", "BluetoothPrinterModule", "AppUpdateModule",
        "TseModule", "TseBridge", "UsbDeviceManager", "RenbezaModule"
      ),
      JavaScript.of(activity).moduleNames
    )
    val intent = Intent("io.renbeza.PAY")
    activity.startActivityForResult(intent, 12345)
    // RESULT_CANCELED is 0, so the expected log line pairs requestCode=12345 with resultCode=0.
    shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null)
    assertTrue(ShadowLog.getLogsForTag("RenbezaModule").any { it.msg == "onActivityResult: requestCode=12345, resultCode=0" })
  }

  @Test
  @Config(qualifiers = "sw800dp")
  fun tabletFollowsTheUsersRotation() {
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, launch().requestedOrientation)
  }

  @Test
  @Config(sdk = [30])
  fun backMovesTheTaskBackOnApi30() {
    val activity = launch()
    activity.onBackPressed()
    assertTrue(shadowOf(activity).isTaskMovedToBack)
    assertFalse(activity.isFinishing)
  }

  /**
   * Without an sdk override the runner's default SDK applies, which the name gives as API 35; back
   * then finishes the activity instead of moving the task.
   */
  @Test
  fun backTakesTheDefaultOnApi35() {
    val activity = launch()
    activity.onBackPressed()
    assertFalse(shadowOf(activity).isTaskMovedToBack)
    assertTrue(activity.isFinishing)
  }

  @Test
  fun newEntryToneIsADoubleBeep() {
    val promise = JavaScript.of(launch()).call("AndroidAlertSoundModule", "playNewEntryTone")
    assertEquals("played", promise.value)
    // single() also fails on a second tone, so the double beep must be one TONE_PROP_BEEP2 call of
    // 300 ms.
    assertEquals(ToneGenerator.TONE_PROP_BEEP2, ShadowToneGenerator.getPlayedTones().single().type())
    assertEquals(Duration.ofMillis(300), ShadowToneGenerator.getPlayedTones().single().duration())
  }
}
