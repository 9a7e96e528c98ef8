package com.fenvevo.designlib.circuitui.components.headerbar.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** The collapse state of the two-row header bar. */
interface SumUpHeaderBarState {
    /** 0 when the bottom row shows in full, 1 when it has collapsed away. */
    val collapsedFraction: Float
}

/** A fixed single-row state: the bottom row is always collapsed. */
class StaticSingleRowHeaderBarState : SumUpHeaderBarState {
    override val collapsedFraction: Float = 1f
}

/** Tells the header bar how far it has collapsed. */
interface SumUpHeaderBarScrollBehavior {
    val state: SumUpHeaderBarState
}

/** A scroll behaviour fixed at [collapsedFraction] (0 expanded, 1 collapsed), for previews and tests. */
@Composable
fun rememberMockSumUpHeaderBarScrollBehavior(collapsedFraction: Float): SumUpHeaderBarScrollBehavior =
    remember(collapsedFraction) {
        object : SumUpHeaderBarScrollBehavior {
            override val state = object : SumUpHeaderBarState {
                override val collapsedFraction = collapsedFraction
            }
        }
    }
