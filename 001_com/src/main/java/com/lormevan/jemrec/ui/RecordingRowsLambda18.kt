/*
 * Re-invokes the Seeker slider composable with every argument captured at creation, so the same
 * call can be replayed later with the composer it is handed.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

class RecordingRowsLambda18(
    private val state: UiState,
    private val events: RowEvents,
    private val step: Int?,
    private val onFinished: ((Float) -> Unit)?,
    private val trackColor: Long,
    private val thumbColor: Long,
    private val fillColor: Long,
    private val modifier: Modifier,
    private val changed: Int
) : Function2<GapComposer, Int, Unit> {
    override fun invoke(
        composer: GapComposer,
        force: Int
    ) {
        // Starts from the changed flags captured with the original call and ignores the force
        // argument passed in.
        var n = changed
        // Bit 0 is set before updateChangedFlags runs; for example, a captured 0x180 becomes 0x181
        // on its way into updateChangedFlags.
        n = updateChangedFlags((n or 1))
        Seeker(
            stateArg = state,
            eventsArg = events,
            stepArg = step,
            onFinishedArg = onFinished,
            trackColorArg = trackColor,
            thumbColorArg = thumbColor,
            fillColorArg = fillColor,
            modifierArg = modifier,
            composer = composer,
            changed = (n)
        )
    }
}
