/*
 * Rounds the requested value, clamps it to the recording and hands it to goTo along with the seek
 * callback, drawn playhead and glide.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableFloatState
import kotlin.math.roundToInt

/** Accessibility set-progress action: seeks to the requested position, clamped to the recording. */
internal class WaveformLayoutLambda(
    private val duration: Int,
    private val seekState: MutableState<(Int) -> Unit>,
    private val drawn: ParcelableSnapshotMutableFloatState,
    private val glide: PlayheadGlide,
) : (Float) -> Boolean {
    override fun invoke(p: Float): Boolean {
        // A negative duration is raised to zero first so the range never inverts; e.g. 12.6 with
        // duration 10 rounds to 13 and clamps to 10.
        goTo(
            p.roundToInt().coerceIn(0, duration.coerceAtLeast(0)),
            seekState,
            drawn,
            glide,
        )
        // Reports the action as handled even when clamping changed the value.
        return true
    }
}
