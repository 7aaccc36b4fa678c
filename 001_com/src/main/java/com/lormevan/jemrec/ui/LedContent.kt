/*
 * Holds the arguments of one Led call and replays that call whenever it is invoked as a
 * two-argument function; the first argument is used as the composer and the second is ignored.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

class LedContent(
    val color: Long,
    val modifier: Modifier,
    val size: Float,
    val lit: Boolean,
    val flags: Int,
    mode: Int,
) : Function2<Any?, Any?, Any?> {
    val mode = mode.toByte()

    override fun invoke(p1: Any?, p2: Any?): Any? {
        Led(color, modifier, size, lit, p1 as GapComposer, Updater.updateChangedFlags(flags or 1), mode.toInt())
        return Unit
    }
}
