/*
 * Plays a short beep on the notification stream at full volume and resolves the promise as soon as
 * the tone starts, not when it ends. A background thread waits for the tone to finish and then
 * frees the generator, so the JavaScript call returns at once.
 */
package com.jalriza.cashbox

import android.media.AudioManager
import android.media.ToneGenerator
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = AndroidAlertSoundModule.NAME)
class AndroidAlertSoundModule(private val reactCtx: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactCtx) {

  companion object {
    const val NAME = "AndroidAlertSoundModule"
  }

  override fun getName(): String = NAME

  @ReactMethod
  fun playNewEntryTone(promise: Promise) {
    try {
      val toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)

      // Doppelter Signalton für einen neuen Eintrag.
      toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 300)

      // The 450 ms wait is longer than the 300 ms tone, so the generator is released only after
      // the beep has had time to play; failures in the wait or the release are ignored.
      Thread {
        try {
          Thread.sleep(450)
        } catch (_: Throwable) {
        }

        try {
          toneGenerator.release()
        } catch (_: Throwable) {
        }
      }.start()

      promise.resolve("played")
    } catch (e: Throwable) {
      promise.reject("PLAY_TONE_FAILED", e.message, e)
    }
  }
}
