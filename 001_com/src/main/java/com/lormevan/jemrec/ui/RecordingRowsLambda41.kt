/*
 * Replays a PlayKey call for one recording with its outer and icon sizes, tint color and modifier,
 * so the key can be composed again with the given composer.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.lormevan.jemrec.recordings.Recording

class RecordingRowsLambda41(
    private val state: UiState,
    private val recording: Recording,
    private val events: RowEvents,
    private val outerDim: Float,
    private val iconDim: Float,
    private val tint: Long,
    private val modifier: Modifier,
    private val changed: Int
) : Function2<GapComposer, Int, Unit> {
    override fun invoke(
        composer: GapComposer,
        changed: Int
    ) {
        // The flags passed to PlayKey come from the fixed value 27649 on every call, whatever the
        // changed parameter or field holds.
        val flags = updateChangedFlags(27649)
        PlayKey(
            state = state,
            recording = recording,
            events = events,
            outerDim = outerDim,
            iconDim = iconDim,
            tint = tint,
            modifier = modifier,
            composer = composer,
            changed = (flags)
        )
    }
}
