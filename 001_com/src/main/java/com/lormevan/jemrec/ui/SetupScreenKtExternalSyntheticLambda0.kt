/*
 * Draws an array of text lines in a composition: kind 0 shows them with HapticsKt.Steps, any other
 * kind with SettingsListKt.SettingsFooter. The incoming changed flags are ignored and 1 is passed
 * on instead.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater

class SetupScreenKtExternalSyntheticLambda0(
    val lines: Array<String>,
    flags: Int,
    val kind: Byte,
) : Function2<GapComposer, Int, Unit> {

    override fun invoke(composer: GapComposer, changed: Int) {
        when (kind.toInt()) {
            0 -> HapticsKt.Steps(lines, composer, Updater.updateChangedFlags(1))
            else -> SettingsListKt.SettingsFooter(lines, composer, Updater.updateChangedFlags(1))
        }
    }
}
