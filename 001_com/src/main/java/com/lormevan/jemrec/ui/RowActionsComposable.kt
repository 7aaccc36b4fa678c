/*
 * Replays one RowActions call, with its captured arguments, against whichever composer invokes it;
 * the Int passed to invoke is not read.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.lormevan.jemrec.recordings.Recording

class RowActionsComposable constructor(
    private val recording: Recording,
    private val model: MainViewModel,
    private val color1: Color,
    private val color2: Color,
    private val size: Dp,
    changed: Int,
    defaults: Int,
) : (GapComposer, Int) -> Unit {

    /**
     * Truncated to 16 bits at construction; the low bit is forced on at the call, so a stored 0x4
     * is updated as 0x5.
     */
    private val changedFlags: Short = changed.toShort()

    private val defaultFlags: Byte = defaults.toByte()

    override fun invoke(composer: GapComposer, included: Int) {
        val changed = Updater.updateChangedFlags(changedFlags.toInt() or 0x1)
        RowActions(
            recording,
            model,
            color1,
            color2,
            size,
            composer, changed,
            defaultFlags.toInt() and 0xFF,
        )
    }
}
