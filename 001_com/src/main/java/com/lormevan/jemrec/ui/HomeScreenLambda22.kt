/*
 * Recomposes one of several bar or chip composables, chosen by classId. The label, selected and
 * onClick values are passed through unchanged. Every branch builds its flags from
 * Updater.updateChangedFlags(1) rather than from the changed argument.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater

class HomeScreenLambda22(
    val label: String,
    val selected: Boolean,
    val onClick: () -> Unit,
    flags: Int,
    val classId: Byte,
) : (GapComposer, Int) -> Unit {

    override fun invoke(composer: GapComposer, changed: Int) {
        when (classId.toInt()) {
        // Selectors 0 and 1 both call SourceChip.
        0 -> {
        SourceChip(label, selected, onClick, composer, Updater.updateChangedFlags(1))
          }

        1 -> {
        SourceChip(label, selected, onClick, composer, Updater.updateChangedFlags(1))
          }

        2 -> {
        SettingsBar(label, selected, onClick, composer, Updater.updateChangedFlags(1))
          }

        3 -> {
        MemoBar(label, selected, onClick, composer, Updater.updateChangedFlags(1))
          }

        4 -> {
        MultitrackBar(label, selected, onClick, composer, Updater.updateChangedFlags(1))
          }

        else -> {
        // Any selector not matched above calls DeckBar.
        DeckBar(label, selected, onClick, composer, Updater.updateChangedFlags(1))
          }
        }
        Unit
    }
}
