/*
 * Re-invokes PlayLength with the recording, state, text style and both tints captured at
 * construction; the changed argument and the changedFlags value go unused, and defaultFlags passes
 * through as given.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

import com.lormevan.jemrec.recordings.Recording

class PlayLengthUpdate(
    val recording: Recording,
    val state: UiState,
    val style: TextStyle,
    val tint: Color,
    val dimTint: Color,
    // Not stored; the recomposition always passes changed flags of 1.
    changedFlags: Int,
    val defaultFlags: Int,
) : Function2<GapComposer, Int, Unit> {
    override fun invoke(
        composer: GapComposer,
        changed: Int,
    ) {
        // updateChangedFlags always receives 1 here, whatever flags the first call carried.
        PlayLength(
          recording,
          state,
          style,
          tint,
          dimTint,
          composer,
          updateChangedFlags(1),
          defaultFlags,
        )
    }
}
