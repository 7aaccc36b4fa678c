/*
 * Holds two composable bodies chosen by classId, and each one skips to the group end when the
 * composer allows it. Id 0 draws a chip's search icon. Any other id draws the file-naming summary
 * for the settings. The payload is cast to ListChip or UiState to match the id, and flagOne and
 * flagTwo mean different things in each branch.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.GapComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lormevan.jemrec.recordings.FileNames


private class SearchAndSummaryContent(
    private val payload: Any?,
    private val flagOne: Boolean,
    private val flagTwo: Boolean,
    private val classId: Byte,
) : Function2<GapComposer, Int, Unit> {
    override fun invoke(composer: GapComposer, changed: Int) {
        when (classId.toInt()) {
            // A payload of the wrong type for the id throws ClassCastException before anything is
            // drawn.
            0 -> { val chip = payload as ListChip
                if (composer.shouldExecute(changed and 1, changed and 3 != 2)) {
                    // flagOne picks the calls wording for the content description, and flagTwo
                    // switches the tint from onSurfaceVariant to onSecondary.
                    Icon(
                        chipVector(chip.kind),
                        if (flagOne) "Search calls" else "Search recordings",
                        Modifier.size(18.dp),
                        tint = if (flagTwo) MaterialTheme.colorScheme.onSecondary else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    // Skipping keeps whatever this group emitted on the previous composition.
                    composer.skipToGroupEnd()
                }
            }
            else -> { val state = payload as UiState
                if (composer.shouldExecute(changed and 1, changed and 3 != 2)) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The when covers all three formats, so adding a value to FileNames.Format
                        // will not compile until it gets text here.
                        val naming = when (state.fileNames) {
                                FileNames.Format.ORIGINAL -> "When the call began, and which way it went."
                                FileNames.Format.WITH_NUMBER -> "The same, then the contact's name or the number - easier to find in a file manager or on a computer."
                                FileNames.Format.HONOR_STYLE -> "The name Honor's own recorder uses. Honor's Phone app then shows a play button on the call in its history - as long as the recordings are in Sounds/CallRecord."
                            }
                            // The closing sentence is the same for every format, since renaming
                            // affects only recordings made afterward.
                            Text(naming + " New recordings only: the ones you have keep their names.", style = MaterialTheme.typography.bodyMedium)
                        // At most one warning shows: the call-log warning wins when flagOne and
                        // flagTwo are both true.
                        if (flagOne) {
                            Text(
                                "Needs your call log, to know who each call was with. Until then, recordings are named by date and time.",
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        } else if (flagTwo) {
                            Text(
                                "Recordings are not going to Sounds/CallRecord yet. Choose it, then tap Use this folder and Allow.",
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
