/*
 * Replays a MultitrackPlaying call for one row with the captured recording, day, state, events,
 * theme colors and offset, passing the captured flags on.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.updateChangedFlags
import com.lormevan.jemrec.recordings.Recording
import com.lormevan.jemrec.ui.theme.MultitrackColors

class RecordingRowsLambda34(
    private val recording: Recording,
    private val day: Day,
    private val state: UiState,
    private val events: RowEvents,
    private val colors: MultitrackColors,
    private val offset: Long,
    private val changed: Short
) : Function2<GapComposer, Int, Unit> {
    override fun invoke(
        composer: GapComposer,
        force: Int
    ) {
        // The Short flags are widened to Int and bit 0 is set before updateChangedFlags; for
        // example, a captured 4 becomes 5.
        val flags = updateChangedFlags(changed.toInt() or 1)
        MultitrackPlaying(
            recording = recording,
            day = day,
            state = state,
            events = events,
            colors = colors,
            offset = offset,
            composer = composer,
            changed = (flags)
        )
    }
}
