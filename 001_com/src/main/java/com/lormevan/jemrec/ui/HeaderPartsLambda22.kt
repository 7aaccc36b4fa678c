/*
 * Holds LedScan's arguments so it can be called again. The LED count and defaults are kept in
 * bytes and changed in a short, and each is widened back to Int before LedScan is called.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** Recomposition restart for [LedScan]. */
class HeaderPartsLambda22(
    private val onColor: Color,
    private val offColor: Color,
    private val modifier: Modifier,
    ledCount: Int,
    changed: Int,
    defaults: Int,
) : (GapComposer, Int) -> Unit {

    private val ledCount: Byte = ledCount.toByte()
    private val changed: Short = changed.toShort()
    private val defaults: Byte = defaults.toByte()

    override fun invoke(composer: GapComposer, flags: Int) {
        // OR-ing with 1 forces bit 0, and the flags invoke receives are unused.
        val updateChangedFlags = Updater.updateChangedFlags(changed.toInt() or 1)
        LedScan(onColor, offColor, modifier, ledCount.toInt(), composer, updateChangedFlags, defaults.toInt())
    }
}
