package com.fenvevo.designlib.circuitui.components.stories

import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.unit.dp
import com.fenvevo.designlib.circuitui.components.stories.compose.timeline.SumUpStoriesTimelineIndicator
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
class SumUpStoriesTimelineIndicatorTest {
  @get:Rule val compose = createComposeRule()

  /** Keeps each drawn segment's colour and width. */
  private class Recorder : Canvas() {
    val segments = mutableListOf<Pair<Int, Float>>()
    override fun drawRoundRect(left: Float, top: Float, right: Float, bottom: Float, rx: Float, ry: Float, paint: Paint) {
      segments += paint.color to right - left
    }
  }

  @Test
  fun clampsCountIndexAndTimestampAndDrawsNothingForZeroDuration() {
    var input by mutableStateOf(listOf(5L, 7L, 7000L, 5000L))
    lateinit var view: View
    compose.setContent {
      view = LocalView.current
      SumUpStoriesTimelineIndicator(
        numberOfStories = input[0].toInt(),
        playingStoryIndex = input[1].toInt(),
        playingStoryTimestamp = input[2],
        playingStoryDuration = input[3],
        modifier = Modifier.width(300.dp).height(4.dp),
      )
    }
    // Returns the number of track segments and the filled percentage of each progress segment.
    fun draw(vararg values: Long): Pair<Int, List<Int>> {
      input = values.toList()
      compose.waitForIdle()
      val recorder = Recorder().also { view.draw(it) }
      val (track, progress) = recorder.segments.partition { it.first == 0x66FFFFFF }
      return track.size to progress.map { (it.second / track[0].second * 100).roundToInt() }
    }

    // Index 7 of 5 draws the last story, its timestamp capped at the duration; the label keeps the raw index.
    assertEquals(5 to List(5) { 100 }, draw(5, 7, 7000, 5000))
    compose.onNodeWithContentDescription("Story 8 of 5").assertExists()
    assertEquals(3 to listOf(100, 50), draw(3, 1, 500, 1000))
    assertEquals(3 to emptyList<Int>(), draw(3, -2, -100, 1000))
    // No stories still draws one segment; a zero or negative duration fills nothing instead of dividing by it.
    assertEquals(1 to emptyList<Int>(), draw(0, 0, 1000, 0))
    assertEquals(2 to listOf(100), draw(2, 1, 1000, -5))
  }
}
