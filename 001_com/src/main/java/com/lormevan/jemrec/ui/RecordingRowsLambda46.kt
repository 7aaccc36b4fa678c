/*
 * Replays a DeckPlaying call for one row with the captured recording, day, state, events and deck
 * colors, carrying the captured flags into it.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.updateChangedFlags
import com.lormevan.jemrec.recordings.Recording
import com.lormevan.jemrec.ui.theme.DeckColors

class RecordingRowsLambda46(
    private val recording: Recording,
    private val day: Day,
    private val state: UiState,
    private val events: RowEvents,
    private val colors: DeckColors,
    private val changed: Short
) : Function2<GapComposer, Int, Unit> {
    override fun invoke(
        composer: GapComposer,
        force: Int
    ) {
        // The captured Short is widened and bit 0 is set before updateChangedFlags; for example, 8
        // becomes 9, while force is left unread.
        val flags = updateChangedFlags(changed.toInt() or 1)
        DeckPlaying(
            recording = recording,
            day = day,
            state = state,
            events = events,
            colors = colors,
            composer = composer,
            changed = (flags)
        )
    }
}
