/*
 * Holds the arguments for SettingsGear so it can be called again, ignoring the flags passed to
 * invoke.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.graphics.Color

/** Recomposition restart for [SettingsGear]. */
class HeaderPartsLambda10(
    private val model: MainViewModel,
    private val color: Color,
    private val changed: Int,
) : (GapComposer, Int) -> Unit {

    override fun invoke(composer: GapComposer, flags: Int) {
        // OR-ing in 1 sets bit 0 before the flags are updated.
        val updateChangedFlags = Updater.updateChangedFlags(changed or 1)
        SettingsGear(model, color, composer, updateChangedFlags)
    }
}
