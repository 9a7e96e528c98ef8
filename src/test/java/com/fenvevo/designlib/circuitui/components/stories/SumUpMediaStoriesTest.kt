/*
 * Drives the media stories composable through a whole session under Robolectric. A missing first
 * image makes playback fail into the error state, and Retry after writing the file starts story 1.
 * Taps at the right and left of the screen step forward and back, a long press pauses and release
 * resumes, and a forward tap on the last story as well as the end of playback each call the
 * dismiss callback. Progress is observed only through content descriptions and texts, while
 * advanceUntil moves the fake main clock and the player's playback looper together.
 */
package com.fenvevo.designlib.circuitui.components.stories

import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.media3.common.MediaItem
import com.fenvevo.designlib.circuitui.components.stories.compose.media.SumUpMediaStories
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpMediaStoryUiModel
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoriesAccessibilityLabels
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoriesErrorUiModel
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoriesHeaderUiModel
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoriesTemplate
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoryDescriptionUiModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.awt.image.BufferedImage
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class SumUpMediaStoriesTest {
  @get:Rule val compose = createComposeRule()
  @get:Rule val tmp = TemporaryFolder()

  /** A small solid PNG (only the image's bytes matter to the player). */
  private fun writePng(file: File) {
    ImageIO.write(BufferedImage(32, 48, BufferedImage.TYPE_INT_RGB), "png", file)
  }

  /**
   * Runs the fake clock in 20 ms steps until [done] holds. After each step the player's playback thread works off what
   * is due before the clock moves on, so a slow machine cannot let a story play past unseen.
   */
  private fun advanceUntil(what: String, done: () -> Boolean) {
    // 1500 steps of 20 ms allow 30 seconds of fake time, plus the real sleeps, before the wait
    // fails.
    repeat(1500) {
      compose.waitForIdle()
      if (done()) return
      Thread.sleep(2) // the loader and decoder threads run on the real clock
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
      // The playback looper is found by its thread name and idled on its own, because idling the
      // main looper does not run it.
      ShadowLooper.getAllLoopers().filter { it.thread.name == "ExoPlayer:Playback" }.forEach { shadowOf(it).idle() }
    }
    // The failure message lists which play, pause, error and story-position labels are visible, to
    // show where the session got stuck.
    fail("timed out waiting for $what play=${shows("Play")} pause=${shows("Pause")} err=${showsText("Could not play")} " + (1..3).map { shows("Story $it of 3") })
  }

  private fun shows(description: String) =
    compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()

  private fun showsText(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

  @Test
  fun failsRetriesPlaysStepsPausesAndDismisses() {
    val files = (1..3).map { tmp.root.resolve("story$it.png") }
    writePng(files[1])
    writePng(files[2]) // the first file is written only before the retry
    val template = SumUpStoriesTemplate.Media(
      stories = files.mapIndexed { i, file ->
        SumUpMediaStoryUiModel(MediaItem.Builder().setUri(Uri.fromFile(file)).setImageDurationMs(2000).build(), SumUpStoryDescriptionUiModel("Title ${i + 1}"))
      },
      headerUiModel = SumUpStoriesHeaderUiModel("Stories"),
      accessibilityLabels = SumUpStoriesAccessibilityLabels(playLabel = "Play", pauseLabel = "Pause"),
      errorUiModel = SumUpStoriesErrorUiModel(title = "Could not play", retryButtonText = "Retry"),
    )
    var dismissals = 0
    compose.setContent {
      SumUpMediaStories(template, isRepeatable = false, isTouchExplorationEnabled = false, onDismissRequest = { dismissals++ })
    }
    // Both conditions are needed: the error text alone could be present while the first story's
    // position label is still shown.
    advanceUntil("error state") { showsText("Could not play") && !shows("Story 1 of 3") }
    writePng(files[0])
    compose.onNodeWithText("Retry").performClick()
    // The Pause description shows the player is running, and Title 1 shows the first story's
    // description is rendered.
    advanceUntil("first story after retry") { shows("Story 1 of 3") && shows("Pause") && showsText("Title 1") }
    assertFalse(showsText("Could not play"))

    // A tap at 80% of the width goes forward and one at 20% goes back, both at mid-height.
    compose.onRoot().performTouchInput { click(percentOffset(0.8f, 0.5f)) }
    advanceUntil("next story") { shows("Story 2 of 3") && showsText("Title 2") }
    compose.onRoot().performTouchInput { click(percentOffset(0.2f, 0.5f)) }
    advanceUntil("previous story") { shows("Story 1 of 3") && shows("Pause") }

    // Holding down for 1000 ms of compose clock time pauses playback, which the Play label then
    // shows.
    compose.onRoot().performTouchInput { down(center) }
    compose.mainClock.advanceTimeBy(1000)
    advanceUntil("paused by a hold") { shows("Play") }
    compose.onRoot().performTouchInput { up() }
    advanceUntil("playing after release") { shows("Pause") && shows("Story 1 of 3") }

    repeat(2) { compose.onRoot().performTouchInput { click(percentOffset(0.8f, 0.5f)) } }
    advanceUntil("last story") { shows("Story 3 of 3") }
    assertEquals(0, dismissals)
    // With isRepeatable false, a forward tap on the last story calls onDismissRequest rather than
    // moving on.
    compose.onRoot().performTouchInput { click(percentOffset(0.8f, 0.5f)) }
    advanceUntil("dismiss by next on the last story") { dismissals == 1 }
    // Playback running out on the last story dismisses again, so the callback can fire more than
    // once in a session.
    advanceUntil("dismiss at the end of playback") { dismissals == 2 }
  }
}
