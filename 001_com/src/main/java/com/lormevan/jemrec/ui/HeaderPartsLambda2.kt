/*
 * Holds Led's arguments so it can be called again. changed is kept as a short and defaults as a
 * byte, and both are widened back to Int when invoke calls Led.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** Recomposition restart for [Led]. */
class HeaderPartsLambda2(
    private val color: Color,
    private val modifier: Modifier,
    private val size: Dp,
    private val on: Boolean,
    changed: Int,
    defaults: Int,
) : (GapComposer, Int) -> Unit {

    private val changed: Short = changed.toShort()
    private val defaults: Byte = defaults.toByte()

    override fun invoke(composer: GapComposer, flags: Int) {
        // The incoming flags are ignored, and bit 0 is forced on.
        val updateChangedFlags = Updater.updateChangedFlags(changed.toInt() or 1)
        Led(color, modifier, size, on, composer, updateChangedFlags, defaults.toInt())
    }
}
