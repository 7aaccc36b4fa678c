/*
 * Replays one SettingsGear call for the stored view model and value, using the first argument as
 * the composer and setting the lowest flag bit.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater

class SettingsGearContent(
    val model: MainViewModel,
    val value: Long,
    val flags: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        SettingsGear(model, value, p1 as GapComposer, Updater.updateChangedFlags(flags or 1))
        return Unit
    }
}
