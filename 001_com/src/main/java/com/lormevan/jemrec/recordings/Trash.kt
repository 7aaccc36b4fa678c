/*
 * Moves recordings into and out of the trash through lambdas bound to a Context, so one function
 * can be applied to many recordings; trashing picks the storage place from the file path or the
 * URI authority.
 */
package com.lormevan.jemrec.recordings

import android.content.Context
import androidx.lifecycle.WeakReference
import java.io.File
import kotlin.time.DurationKt

object Trash {
    private const val DAYS = 30L

    fun restore(context: Context) = { recording: Recording ->
        recording.location.restore(context, recording.name)
    }

    /** Moves a recording to the trash, where it stays for [DAYS] days. */
    fun trash(context: Context) = { recording: Recording ->
        val filePath = recording.filePath
        val place = if (filePath != null) WeakReference(File(filePath), 29.toByte())
            else if (recording.uri.authority == "media") FolderDocument(recording.uri, 1.toByte())
            else FolderDocument(recording.uri, 0.toByte())
        val result = place.trash(System.currentTimeMillis() + DAYS * 24 * 60 * 60 * 1000, context, recording.name)
        if (result is DeleteResult.Deleted) DurationKt.left(context, recording.name)
        result
    }
}
