/*
 * Holds the arguments for SegmentChase so it can be called again. Segment count and defaults are
 * kept in bytes and changed in a short, and invoke widens each back to Int, so only values within
 * those ranges come back intact.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** Recomposition restart for [SegmentChase]. */
class HeaderPartsLambda17(
    private val color: Color,
    private val modifier: Modifier,
    segmentCount: Int,
    changed: Int,
    defaults: Int,
) : (GapComposer, Int) -> Unit {

    private val segmentCount: Byte = segmentCount.toByte()
    private val changed: Short = changed.toShort()
    private val defaults: Byte = defaults.toByte()

    override fun invoke(composer: GapComposer, flags: Int) {
        // Bit 0 is forced on, and the flags invoke receives are unused.
        val updateChangedFlags = Updater.updateChangedFlags(changed.toInt() or 1)
        SegmentChase(color, modifier, segmentCount.toInt(), composer, updateChangedFlags, defaults.toInt())
    }
}
