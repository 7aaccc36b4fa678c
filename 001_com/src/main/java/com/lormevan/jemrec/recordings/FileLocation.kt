package com.lormevan.jemrec.recordings

import android.content.Context
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

/** A recording that rests as a plain file. */
class FileLocation(private val file: File) : RecordingLocation {
    @Throws(FileNotFoundException::class)
    override fun change(ctx: Context): ParcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
    /**
     * Returns true when the file is already gone or is deleted now, and false only when deletion
     * fails.
     */
    override fun deleteForGood(ctx: Context): Boolean = file.let { !it.exists() || it.delete() }

    @Throws(FileNotFoundException::class)
    override fun read(ctx: Context): InputStream = FileInputStream(file)

    override fun restore(
        ctx: Context,
        displayName: String,
    ): DeleteResult {
        // Renames the file back to displayName in its own directory, using the path free builds. A
        // failed rename returns a Failed result instead of throwing; success is reported as
        // Deleted.
        return if (file.renameTo(free(file.parentFile, displayName))) {
            DeleteResult.Deleted.INSTANCE
        } else {
            DeleteResult.Failed(IOException("could not restore $file"))
        }
    }

    override fun trash(
        now: Long,
        ctx: Context,
        displayName: String,
    ): DeleteResult {
        // A file that is already missing counts as trashed. Otherwise it is renamed, in its own
        // directory, to the name TrashNames.nameFor gives for now and displayName, and a failed
        // rename yields Failed instead of an exception.
        val trashed =
            !file.exists() ||
                file.renameTo(
                    free(file.parentFile, TrashNames.nameFor(now, displayName)),
                )

        return if (trashed) DeleteResult.Deleted.INSTANCE else DeleteResult.Failed(IOException("could not move $file to the trash"))
    }

    /** [name] in [dir], or, when that is taken, the first free "name (n).ext" from n = 2 on. */
    private fun free(dir: File?, name: String): File {
        val stem = name.substringBeforeLast('.')
        val ext = name.removePrefix(stem)
        var candidate = File(dir, name)
        var n = 2
        while (candidate.exists()) candidate = File(dir, "$stem (${n++})$ext")
        return candidate
    }
}
