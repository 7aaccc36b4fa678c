/*
 * Holds the arguments of one DeckClock call and replays them against whichever composer invokes
 * it; the Int passed to invoke is not read.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

class DeckClockComposable constructor(
    private val count: Int,
    private val style: TextStyle,
    private val color: Color,
    private val modifier: Modifier,
    private val label: String?,
    changed: Int,
    defaults: Int,
) : (GapComposer, Int) -> Unit {

    /**
     * Only the low 16 bits of changed are kept, so 0x12345 is stored as 0x2345.
     */
    private val changedFlags: Short = changed.toShort()

    private val defaultFlags: Byte = defaults.toByte()

    override fun invoke(composer: GapComposer, included: Int) {
        // The low bit is set before updating, whatever the stored flags were, so a stored 6 goes
        // in as 7.
        val changed = Updater.updateChangedFlags(changedFlags.toInt() or 0x1)
        DeckClock(
            count,
            style,
            color,
            modifier,
            label,
            composer,
            changed,
            defaultFlags
        )
    }
}
