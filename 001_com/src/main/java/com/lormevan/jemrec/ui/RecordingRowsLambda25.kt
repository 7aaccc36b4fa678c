/*
 * Replays a RowAvatar call with the captured recording, state, events, colors, tint and mask, so
 * the avatar can be composed again with the composer it is handed.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.graphics.Color
import com.lormevan.jemrec.recordings.Recording

class RecordingRowsLambda25(
    private val recording: Recording,
    private val state: UiState,
    private val events: RowEvents,
    private val fillColor: Long,
    private val borderColor: Long,
    private val tint: Color?,
    private val mask: Int
) : Function2<GapComposer, Int, Unit> {
    override fun invoke(
        composer: GapComposer,
        force: Int
    ) {
        // Flags come from updateChangedFlags(1) on every call; neither force nor any captured
        // changed value feeds into them.
        val n = updateChangedFlags(1)
        RowAvatar(
            recordingArg = recording,
            stateArg = state,
            eventsArg = events,
            fillColorArg = fillColor,
            borderColorArg = borderColor,
            tintArg = tint,
            composer = composer,
            changed = (n),
            mask = (mask)
        )
    }
}
