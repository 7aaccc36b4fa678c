/*
 * Holds the arguments of one LedScan call and replays it when invoked, using the first argument as
 * the composer and ignoring the second.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

class LedScanContent(
    val from: Long,
    val to: Long,
    val modifier: Modifier,
    step: Int,
    flags: Int,
    mode: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Values beyond the Byte range wrap, so a step of 200 is replayed as -56.
     */
    val step = step.toByte()
    val flags = flags.toShort()
    val mode = mode.toByte()

    override fun invoke(p1: Any?, p2: Any?): Any? {
        LedScan(from, to, modifier, step.toInt(), p1 as GapComposer, Updater.updateChangedFlags(flags.toInt() or 1), mode.toInt())
        return Unit
    }
}
