/*
 * Re-invokes RowActions with the recording, events, both tints and the spacing captured at
 * construction when this scope is invoked again, ignoring the changed argument.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

import com.lormevan.jemrec.recordings.Recording

class RowActionsUpdate(
    val recording: Recording,
    val events: RowEvents,
    val activeTint: Color,
    val inactiveTint: Color,
    val spacing: Dp,
    val changedFlags: Int,
    val defaultFlags: Int,
) : Function2<GapComposer, Int, Unit> {
    override fun invoke(
        composer: GapComposer,
        changed: Int,
    ) {
        // changedFlags keeps its own bits and gains bit 0, so 4 becomes 5; defaultFlags passes
        // through unchanged.
        RowActions(
          recording,
          events,
          activeTint,
          inactiveTint,
          spacing,
          composer,
          updateChangedFlags(changedFlags or 1),
          defaultFlags,
        )
    }
}
