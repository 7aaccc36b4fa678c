/*
 * Composes the avatar of one recording row by forwarding the captured recording, state and events
 * to RowAvatar, with both colors set to 0L and no tint.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import com.lormevan.jemrec.recordings.Recording

class RecordingRowsLambda1(
    private val recording: Recording,
    private val state: UiState,
    private val events: RowEvents
) : Function2<GapComposer, Int, Unit> {
    override fun invoke(
        composer: GapComposer,
        changed: Int
    ) {
        // The low bit of changed, and whether its low two bits differ from 2, decide through
        // shouldExecute whether RowAvatar is called at all.
        if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
            RowAvatar(
                recordingArg = recording,
                stateArg = state,
                eventsArg = events,
                fillColorArg = 0L,
                borderColorArg = 0L,
                tintArg = null,
                composer = composer,
                changed = (0),
                mask = (56)
            )
        } else {
            // When shouldExecute declines, skipping to the group end keeps what this group emitted
            // before instead of composing RowAvatar again.
            composer.skipToGroupEnd()
        }
    }
}
