/*
 * Picks one delete dialog string from kind and count and shows it as text. Kinds 0 and 2 are
 * titles, and 1 and any other value are bodies, first for moving to Recently deleted and then for
 * deleting for good.
 */
package com.lormevan.jemrec.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Titles and bodies of the delete prompts, worded for one or several recordings. */
private class DeleteDialogText(
    private val count: Int,
    private val kind: Int,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        val text = when (kind) {
            // Only a count of exactly one gets the singular wording; any other count, zero
            // included, is worded as plural.
            0 -> if (count == 1) "Delete this recording?" else "Delete $count recordings?"
            1 -> if (count == 1) {
                "It goes to Recently deleted, in Settings, where it can be restored for 30 days."
            } else {
                "All $count of them go to Recently deleted, in Settings, where they can be restored for 30 days."
            }
            // For example, count 3 gives "Delete all 3 for good?" and count 1 gives "Delete it for
            // good?".
            2 -> if (count == 1) "Delete it for good?" else "Delete all $count for good?"
            else -> if (count == 1) {
                "The recording in Recently deleted is deleted now, and " +
                    "cannot be restored."
            } else {
                "All $count recordings in Recently deleted are deleted now, " +
                    "and cannot be restored."
            }
        }
        Text(text = text)
    }
}
