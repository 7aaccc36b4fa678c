/*
 * Re-invokes EarpieceButton with the earpiece flag, events and both tints captured at
 * construction, ignoring both the changed argument and the changedFlags constructor value.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.graphics.Color

class EarpieceButtonUpdate(
    val earpiece: Boolean,
    val events: RowEvents,
    val activeTint: Color,
    val inactiveTint: Color,
    // Not stored; the recomposition always passes changed flags of 1.
    changedFlags: Int,
) : Function2<GapComposer, Int, Unit> {
    override fun invoke(
        composer: GapComposer,
        changed: Int,
    ) {
        // updateChangedFlags always receives 1 here, so two instances built with different
        // changedFlags behave the same.
        EarpieceButton(
          earpiece,
          events,
          activeTint,
          inactiveTint,
          composer,
          updateChangedFlags(1),
        )
    }
}
