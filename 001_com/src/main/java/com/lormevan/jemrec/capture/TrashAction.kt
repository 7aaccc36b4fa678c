/*
 * Wraps Trash as the per-recording function that Trash.inBulk applies, picking trash or restore
 * from the flag fixed when the action is built.
 */
package com.lormevan.jemrec.capture

import android.content.Context
import com.lormevan.jemrec.recordings.DeleteResult
import com.lormevan.jemrec.recordings.Recording

/** Trashes one recording when [trashed], otherwise restores it. */
internal class TrashAction(private val context: Context, private val trashed: Boolean) : (Recording) -> DeleteResult {
    override fun invoke(row: Recording): DeleteResult {
        return if (trashed) {
            // Trash is passed the original name, which it encodes into the hidden name.
            Trash.trash(context, row.uri, row.filePath, row.name)
        } else {
            Trash.restore(context, row)
        }
    }
}
