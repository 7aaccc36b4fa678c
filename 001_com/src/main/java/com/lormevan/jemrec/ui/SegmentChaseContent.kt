/*
 * Holds the arguments of one SegmentChase call and replays it when invoked, using the first
 * argument as the composer and ignoring the second.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

class SegmentChaseContent(
    val value: Long,
    val modifier: Modifier,
    segment: Int,
    flags: Int,
    mode: Int,
) : Function2<Any?, Any?, Any?> {
    val segment = segment.toByte()
    /**
     * Only the low 16 bits of flags are kept until the replay.
     */
    val flags = flags.toShort()
    val mode = mode.toByte()

    override fun invoke(p1: Any?, p2: Any?): Any? {
        SegmentChase(value, modifier, segment.toInt(), p1 as GapComposer, Updater.updateChangedFlags(flags.toInt() or 1), mode.toInt())
        return Unit
    }
}
