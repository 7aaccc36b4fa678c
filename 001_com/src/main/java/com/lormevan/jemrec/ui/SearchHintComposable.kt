/*
 * Builds the explanatory block for the file naming setting: a description of the current scheme, a
 * fixed note that only new recordings are affected, and at most one warning in the error colour.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Only fileNames is read from state; the two flags choose which warning, if any, follows the
 * description.
 */
private fun searchHintComposable(
    state: UiState,
    needsCallLog: Boolean,
    notInCallRecord: Boolean,
): @Composable () -> Unit = {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // One description per file naming scheme, in declaration order
        val hint = when (state.fileNames.ordinal) {
            0 -> "When the call began, and which way it went."
            1 -> "The same, then the contact's name or the number - easier to find in a file manager or on a computer."
            2 -> "The same, then the number with its country code, even a contact's - for a program that sorts recordings by number. A hidden number leaves the date and time; a messenger call has no number, so its name ends with the app."
            // Ordinal 3 is the last one described; a scheme with a higher ordinal reaches the else
            // branch and throws.
            3 -> "The name Honor's own recorder uses. Honor's Phone app then shows a play button on the call in its history - as long as the recordings are in Sounds/CallRecord."
            else -> throw NoWhenBranchMatchedException()
        }
        // The note is appended to whichever description was picked, so every scheme shows it.
        Text(
            "$hint New recordings only: the ones you have keep their names.",
            style = MaterialTheme.typography.bodyMedium
        )
        // needsCallLog takes precedence: with both flags true only the call-log warning shows, and
        // with both false no warning appears.
        if (needsCallLog) {
            Text(
                "Needs your call log, to know who each call was with. Until then, recordings are named by date and time.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
            )
        } else if (notInCallRecord) {
            Text(
                "Recordings are not going to Sounds/CallRecord yet. Choose it, then tap Use this folder and Allow.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
