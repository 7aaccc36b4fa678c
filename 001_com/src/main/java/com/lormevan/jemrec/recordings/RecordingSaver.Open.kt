/*
 * Holds what is open while one part is written, and finishes the target in copyIn. When the muxer
 * wrote a work file, copyIn closes that file's descriptor, splices the stream into the target with
 * the tags, and syncs. Otherwise it mends the target's pages in place and syncs.
 */
package com.lormevan.jemrec.recordings

import android.os.ParcelFileDescriptor
import android.util.Log
import com.lormevan.jemrec.audio.OggPages
import com.lormevan.jemrec.audio.OpusOggWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/** A part being written into its target through [writer]. */
class Open(
    val part: Part,
    val target: RecordingStore.Target,
    val writer: OpusOggWriter,
    // A file of our own the muxer writes to first; [copyIn] splices it into the target with the tags.
    // Null when the muxer writes into the target itself.
    val work: File?,
    val workFd: ParcelFileDescriptor?,
) {
    /**
     * Both slots start at -1.
     */
    var firstSlot = -1L
    var lastSlot = -1L

    fun copyIn(facts: RecordingTags.Facts) {
        val fd = target.descriptor.fileDescriptor
        val work = work
        if (work == null) {
            // Best effort: pages that cannot be mended are only logged.
            val input = FileInputStream(fd).channel
            val output = FileOutputStream(fd).channel
            runCatching {
                // Reads and writes through two channels on the same target descriptor, so the
                // pages are rewritten in place.
                OggPages.mend(RecordingTagsLambda0(input, 0), RecordingTagsLambda1(output, 0))
            }.onFailure { Log.w("JemRec", "tags: the muxer's pages could not be given their positions: ${it.javaClass.simpleName}") }
            RecordingTags.synced(fd)
            return
        }
        // The muxer's descriptor to the work file is closed before the file is read back.
        workFd?.close()
        // Splices the finished stream into the target with the tags filled in; the target's own
        // descriptor is only flushed here, not closed.
        work.inputStream().buffered().use { b ->
            val s = FileOutputStream(fd).buffered()
            if (!RecordingTags.splice(b, s, facts)) Log.w("JemRec", "tags: not an Ogg Opus start; copied without tags")
            s.flush()
        }
        RecordingTags.synced(fd)
    }
}
