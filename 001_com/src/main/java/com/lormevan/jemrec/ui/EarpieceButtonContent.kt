/*
 * Draws EarpieceButton from the current UiState and the captured events and tints when invoked as
 * composable content, or skips its group when shouldExecute declines.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.ui.graphics.Color

class EarpieceButtonContent(
    val state: UiState,
    val events: RowEvents,
    val activeTint: Color,
    val inactiveTint: Color,
) : Function2<GapComposer, Int, Unit> {
    override fun invoke(
        composer: GapComposer,
        changed: Int,
    ) {
        // The low two bits of changed decide the run: changed 2 passes (0, false), changed 3
        // passes (1, true); state.earpiece is read here on each run rather than captured at
        // construction.
        if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
            EarpieceButton(
              state.earpiece,
              events,
              activeTint,
              inactiveTint,
              composer,
              0,
            )
        } else {
            composer.skipToGroupEnd()
        }
    }
}
