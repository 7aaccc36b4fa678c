/*
 * Re-invokes WaveLine with the recording, state, events, three colors and underline content
 * captured at construction when this scope is invoked again; neither the changed argument nor the
 * changedFlags value is used.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.graphics.Color

import com.lormevan.jemrec.recordings.Recording

class WaveLineUpdate(
    val recording: Recording,
    val state: UiState,
    val events: RowEvents,
    val activeColor: Color,
    val playedColor: Color,
    val handleColor: Color,
    val underline: ComposableLambdaImpl,
    // Not stored; the recomposition always passes the same changed flags.
    changedFlags: Int,
) : Function2<GapComposer, Int, Unit> {
    override fun invoke(
        composer: GapComposer,
        changed: Int,
    ) {
        // 1572865 is 1572864 with bit 0 set, which is the value RowDetailsContent passes to its
        // own WaveLine call plus that one bit.
        WaveLine(
          recording,
          state,
          events,
          activeColor,
          playedColor,
          handleColor,
          underline,
          composer,
          updateChangedFlags(1572865),
        )
    }
}
