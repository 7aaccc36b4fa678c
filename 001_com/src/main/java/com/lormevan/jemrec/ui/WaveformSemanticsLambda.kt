/*
 * Fills in the waveform's semantics from the position and duration captured at construction: a
 * fixed description, a spoken state built with clock, a progress range and a set-progress action.
 * Since the values are fixed per instance, announced state changes only when a new instance is
 * built.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableFloatState
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import kotlin.math.max

// The waveform as one adjustable element: accessibility services read the position and duration,
// and a set-progress action seeks through goTo.
internal class WaveformSemanticsLambda(
    private val position: Int,
    private val duration: Int,
    private val glide: PlayheadGlide,
    private val drawn: ParcelableSnapshotMutableFloatState,
    private val seekState: MutableState<(Int) -> Unit>,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.apply {
            contentDescription = "Position in the recording"
            stateDescription = "${clock(position)} of ${clock(duration)}"
            // max(1, duration) keeps the range at least 0..1 when the duration is zero or
            // negative; the current position is not clamped into it.
            progressBarRangeInfo = ProgressBarRangeInfo(position.toFloat(), 0f..max(1, duration).toFloat())
            // Requests go through WaveformLayoutLambda, which rounds and clamps them to the
            // duration before seeking.
            setProgress(action = WaveformLayoutLambda(duration, seekState, drawn, glide))
        }
    }
}
