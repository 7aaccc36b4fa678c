/*
 * Composable wrapper that forwards label, selected and onClick to one of several chip or bar
 * composables chosen by classId. It passes on the composer together with a flags value from
 * Updater.updateChangedFlags(1).
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater

class NarrowingLambda27(
    val label: String,
    val selected: Boolean,
    val onClick: Function0<Unit>,
    flags: Int,
    val classId: Byte
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        val composer = composerArg as GapComposer
        // changedArg is not read, so each target does its own skip check; classIds 0 and 1 both
        // reach SourceChip, and any value above 4 falls through to DeckBar.
        when (classId.toInt()) {
            0 -> SourceChip(label, selected, onClick, composer, Updater.updateChangedFlags(1))
            1 -> SourceChip(label, selected, onClick, composer, Updater.updateChangedFlags(1))
            2 -> SettingsBar(label, selected, onClick, composer, Updater.updateChangedFlags(1))
            3 -> MemoBar(label, selected, onClick, composer, Updater.updateChangedFlags(1))
            4 -> MultitrackBar(label, selected, onClick, composer, Updater.updateChangedFlags(1))
            else -> DeckBar(label, selected, onClick, composer, Updater.updateChangedFlags(1))
        }
        return Unit
    }
}
