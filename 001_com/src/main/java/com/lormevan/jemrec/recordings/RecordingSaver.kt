package com.lormevan.jemrec.recordings

import android.content.Context
import android.os.ParcelFileDescriptor
import android.util.Log

import com.lormevan.jemrec.audio.PacketClock
import com.lormevan.jemrec.calls.AfterCallNotes
import com.lormevan.jemrec.recorder.DaemonClient

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves finished recordings from the daemon into the library.
 */
object RecordingSaver {

    sealed interface PickedUp {
        data object SaveAgain : PickedUp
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
            RecordingLibrary._changed.tryEmit(name)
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
