/*
 * Re-runs DeckClock with the seconds, style, tint, modifier and description captured at
 * construction when this scope is invoked again; the changed argument handed to invoke is ignored,
 * and defaultFlags passes through as given.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

class DeckClockUpdate(
    val seconds: Int,
    val style: TextStyle,
    val tint: Color,
    val modifier: Modifier,
    val contentDescription: String?,
    val changedFlags: Int,
    val defaultFlags: Int,
) : Function2<GapComposer, Int, Unit> {
    override fun invoke(
        composer: GapComposer,
        changed: Int,
    ) {
        // The stored changedFlags keeps its own bits and gains bit 0 before updateChangedFlags;
        // for example, 6 becomes 7.
        DeckClock(
          seconds,
          style,
          tint,
          modifier,
          contentDescription,
          composer,
          updateChangedFlags(changedFlags or 1),
          defaultFlags,
        )
    }
}
