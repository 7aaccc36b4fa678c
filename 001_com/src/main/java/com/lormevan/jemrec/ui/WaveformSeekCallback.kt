package com.lormevan.jemrec.ui

import androidx.compose.runtime.ParcelableSnapshotMutableFloatState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState

// Snaps the glide and the drawn playhead to a new position unless a drag is in progress, then
// remembers the position.
internal class WaveformSeekCallback(
    private val dragging: Boolean,
    private val position: Int,
    private val state: ParcelableSnapshotMutableIntState,
    private val glide: PlayheadGlide,
    private val drawn: ParcelableSnapshotMutableFloatState,
) : () -> Unit {
    override fun invoke() {
        // While dragging, the drag owns the playhead. An unchanged position leaves a running glide
        // alone.
        if (!dragging && position != state.intValue) {
            glide.place(position)
            drawn.floatValue = position.toFloat()
        }
        // This is stored even during a drag, so the next call compares against it.
        state.intValue = position
    }
}
