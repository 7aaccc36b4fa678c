/*
 * Supplies composable content for a label, and classId chooses what is drawn. Ids 0 and 3 check
 * the composer's changed bits and skip to the group end when the composer allows it. The other ids
 * call ChipLabel, NoMatches or AppIcon and pass fresh flags from updateChangedFlags(1) instead of
 * the received changed value.
 */
package com.lormevan.jemrec.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater

private class LabelContent(
    private val label: String,
    private val classId: Byte,
) : Function2<GapComposer, Int, Unit> {
    override fun invoke(composer: GapComposer, changed: Int) {
        when (classId.toInt()) {
            0 -> { if (composer.shouldExecute(changed and 1, changed and 3 != 2)) {
                    ChipLabel(label)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            1 -> ChipLabel(label, composer, Updater.updateChangedFlags(1))
            2 -> NoMatches(label, composer, Updater.updateChangedFlags(1))
            3 -> { if (composer.shouldExecute(changed and 1, changed and 3 != 2)) {
                    Text(label)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> AppIcon(label, composer, Updater.updateChangedFlags(1))
        }
    }
}
