package com.lormevan.jemrec.recordings

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log

import com.lormevan.jemrec.audio.OggPages
import com.lormevan.jemrec.audio.OpusOggWriter
import com.lormevan.jemrec.audio.PacketClock
import com.lormevan.jemrec.calls.AfterCallNotes
import com.lormevan.jemrec.recorder.DaemonClient

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves finished recordings from the daemon into the library.
 */
object RecordingSaver {

    sealed interface PickedUp {
        data object SaveAgain : PickedUp

        /** Picked up; [saved] is the recording, when one was saved. */
        data class Done(val saved: Outcome.Saved?) : RecordingSaver.PickedUp

        /**
         * A memberless PickedUp case; unlike Done, it carries no recording.
         */
        data object Later : RecordingSaver.PickedUp
    }

    /** What saving a part came to. */
    sealed interface Outcome {
        /**
         * A single, stateless outcome of saving a part that carries no data.
         */
        data object Busy : Outcome

        /**
         * An outcome of saving a part that carries no data at all.
         */
        data object Empty : Outcome

        /**
         * An outcome of saving a part that carries a reason string.
         */
        data class Failed(val reason: String) : Outcome

        /**
         * One of the memberless outcomes; a when over Outcome must handle it.
         */
        data object Gone : Outcome

        /**
         * A memberless outcome; as a data object, its toString is its name.
         */
        data object GreetingFailed : Outcome

        /**
         * A single shared outcome with no fields, equal only to itself.
         */
        data object GreetingHangUp : Outcome

        /**
         * An outcome with no data, usable as a constant case in when.
         */
        data object NotAnswered : Outcome

        /** A part that was saved as a recording. */
        data class Saved(
            val name: String,
            val seconds: Double,
            val uri: Uri,
            /** The file's path, when there is one. */
            val filePath: String?,
            val incoming: Boolean,
            val startMillis: Long,
            val message: Boolean,
            val part: Boolean,
            val callAt: Long,
        ) : Outcome

        /**
         * A stateless outcome of saving a part; only one instance exists.
         */
        data object Skipped : Outcome
    }

    /** A part of a call: its packets and when it starts. */
    class Part(
        val name: String,
        val incoming: Boolean,
        val startMillis: Long,
        val packets: List<LongRange>,
        /** Negative when there is none. */
        val callAt: Long,
    )

    /**
     * A part being written into its target through [writer].
     *
     * Holds what is open while one part is written, and finishes the target in copyIn. When the muxer
     * wrote a work file, copyIn closes that file's descriptor, splices the stream into the target with
     * the tags, and syncs. Otherwise it mends the target's pages in place and syncs.
     */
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

    /**
     * The current wall-clock time in milliseconds.
     */
    val clock: () -> Long = System::currentTimeMillis

    /**
     * One transfer out of the daemon: the files opened for its parts and how far it got.
     */
    class Transfer(
        val context: Context,
        recfile: String,
        val parts: List<Part>,
        val clock: PacketClock,
        val tagged: Boolean,
    ) {
        var seen = 0L
        val open = LinkedHashMap<Part, Open>()
        /**
         * -1 means no slot has been seen yet.
         */
        var lastSlot = -1L
        /**
         * This stays BROKE_OFF unless the transfer sets a different result.
         */
        var read = WriteOutcome.Read.BROKE_OFF

        /**
         * Opens a writer for [part] into [target] or, when tagged, into a work file first.
         * On failure whatever was opened is closed and the target abandoned.
         */
        fun open(part: Part, target: RecordingStore.Target, head: ByteArray): Open {
            // These are declared outside the try so that the catch can release them.
            var file: File? = null
            var descriptor: ParcelFileDescriptor? = null
            try {
                if (tagged) {
                    file = RecordingTags.workFile(context)
                    descriptor = ParcelFileDescriptor.open(
                        file,
                        ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_TRUNCATE,
                    )
                }
                // Tagged output goes to the work file. Otherwise it goes straight into the target.
                val writer = sinks((descriptor ?: target.descriptor).fileDescriptor, head)
                return Open(part, target, writer, file, descriptor)
            } catch (e: Throwable) {
                // A failing close is ignored, so the original exception is the one rethrown.
                try {
                    descriptor?.close()
                } catch (_: Throwable) {
                }
                file?.delete()
                target.abandon()
                throw e
            }
        }
    }

    /**
     * Publishes the written files of [recfile], journaling each step, notes the marks of
     * every published file and, once all of them were published, deletes the recording
     * from the daemon.
     */
    private suspend fun publish(
        context: Context,
        recfile: String,
        counts: ArrayList<Pair<Open, Pair<Long, Double>>>,
        skips: List<LongRange>,
        early: StoppedEarly.Early?,
        partOf: Boolean,
        phoneCall: Boolean,
        message: Boolean,
    ): Outcome = withContext(Dispatchers.IO) {
        // A recording that stopped early is marked as a part too.
        val isPart = partOf || early != null
        val plan = counts.filter { (_, outcome) -> outcome.first > 0L }.map { (file, outcome) ->
            SaveJournal.Part(
                SaveJournal.Place(file.target.uri, file.target.filePath),
                file.target.name,
                file.part.startMillis,
                file.part.incoming,
                outcome.second.toInt(),
                phoneCall,
                message,
                false,
                file.part.callAt,
                isPart,
            )
        }
        // The whole plan is journaled before any file is published, with every entry not yet done.
        // Empty files are left out because they are abandoned, not published.
        synchronized(SavePlan) {
            SavePlan.put(context, recfile, SaveJournal.Publishing(recfile, plan, early, skips))
        }
        var failed = false
        var saved: Outcome.Saved? = null
        val done = ArrayList<Pair<Part, Int>>()
        for ((file, outcome) in counts) {
            val (packets, seconds) = outcome
            // An empty file is dropped without counting as a failure.
            if (packets == 0L) {
                file.target.abandon()
                continue
            }
            // A file that fails to publish does not stop the others from being tried.
            if (!file.target.publish()) {
                Log.e("JemRec", "save: a file from $recfile could not be published")
                file.target.abandon()
                failed = true
                continue
            }
            val uri = file.target.uri
            // This read-modify-write runs under the same lock, so concurrent updates to the
            // journal are not lost. Entries are matched by URI.
            synchronized(SavePlan) {
                val publishing = SavePlan.of(context, recfile) as? SaveJournal.Publishing
                if (publishing != null) {
                    SavePlan.put(
                        context,
                        recfile,
                        publishing.copy(
                            parts = publishing.parts.map { mark ->
                                if (mark.place.uri == uri) mark.copy(done = true) else mark
                            },
                        ),
                    )
                }
            }
            // Slots the capture spanned for this part that never reached the writer.
            val ranges = file.part.packets
            val written = file.writer.packets
            // A slot counts as expected when it lies in one of the part's ranges and between the
            // earlier of firstSlot and the first range start, and lastSlot. For example, ranges
            // 0..99 and 150..199 with firstSlot 10 and lastSlot 180 give 100 + 31 = 131 expected
            // slots. With 120 written, 11 are missing. A negative gap is clamped to zero.
            val missing = if (file.firstSlot >= 0L) {
                val from = minOf(file.firstSlot, ranges.firstOrNull()?.first ?: file.firstSlot)
                val expected = ranges.sumOf { range ->
                    (minOf(range.last, file.lastSlot) - maxOf(range.first, from) + 1L).coerceAtLeast(0L)
                }
                (expected - written).coerceAtLeast(0L)
            } else 0L
            // 20 ms per packet
            val missingSeconds = missing * 20L / 1000.0
            Log.i(
                "JemRec",
                "save: wrote %d packets, %.1fs from %s".format(packets, seconds, recfile) +
                    (if (missingSeconds > 0.0) ", %.2fs not delivered by the capture".format(missingSeconds) else ""),
            )
            val name = file.target.name
            if (phoneCall) {
                RecordingMarks.Incoming.note(context, mapOf(name to file.part.incoming), emptySet())
            }
            RecordingMarks.Starts.note(
                context,
                mapOf(
                    name to RecordingMarks.Starts.Start(
                        file.part.startMillis,
                        file.part.callAt.takeIf { it >= 0L },
                    )
                ),
                emptySet(),
            )
            done += file.part to seconds.toInt()
            if (message) {
                RecordingMarks.Messages.mark(context, listOf(name), emptySet())
            }
            if (isPart) {
                RecordingMarks.Parts.mark(context, listOf(name), emptySet())
            }
            RecordingLibrary.announce(name)
            // This is overwritten on each pass, so the result describes the last published file.
            saved = Outcome.Saved(
                name,
                seconds,
                file.target.uri,
                file.target.filePath,
                file.part.incoming,
                file.part.startMillis,
                message,
                isPart,
                file.part.callAt,
            )
        }
        // After-call notes and skips are recorded only when every non-empty file was published.
        if (!failed) {
            for ((recorded, seconds) in done) {
                if (phoneCall) {
                    AfterCallNotes.noteRecording(
                        context,
                        recorded.startMillis,
                        recorded.incoming,
                        seconds,
                        recorded.callAt,
                    )
                } else {
                    // The key has the form "v:5000:out:12", built from the start, the direction
                    // and the whole seconds.
                    AfterCallNotes.add(
                        context,
                        "v:${recorded.startMillis}:${if (recorded.incoming) "in" else "out"}:$seconds",
                    )
                }
            }
            noteSkips(context, skips)
        }
        // When nothing was published, because every file was empty or failed, the result is Failed
        // and the recording stays on the daemon.
        val result = saved ?: return@withContext Outcome.Failed("The recording could not be written.")
        // On a partial failure the last saved file is still returned, but the daemon copy is kept.
        if (failed) {
            Log.w("JemRec", "save: keeping $recfile on the daemon; a part of it was not saved")
            return@withContext result
        }
        // A failed delete is only logged, and the saved result is still returned.
        if (!DaemonClient.delete(context, recfile)) {
            Log.w("JemRec", "save: could not delete $recfile from the daemon; it goes next time")
        }
        result
    }
}
