package com.lormevan.jemrec.recordings

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log

import com.lormevan.jemrec.audio.OggPages
import com.lormevan.jemrec.audio.OpusOggWriter
import com.lormevan.jemrec.audio.PacketClock
import com.lormevan.jemrec.audio.AudioStream
import com.lormevan.jemrec.calls.AfterCall
import com.lormevan.jemrec.rethrowingCancellation
import com.lormevan.jemrec.recorder.DaemonClient

import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream

import androidx.core.content.edit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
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

    /** One save at a time: two reconciles must not fetch the same recording twice. */
    private val saving = Mutex()

    /** The writer a part's packets go into, on [descriptor], starting with the daemon's [head]. */
    fun sinks(descriptor: FileDescriptor, head: ByteArray): OpusOggWriter = OpusOggWriter(descriptor, head)

    /** Closes and deletes [open]'s work file and abandons its target. */
    private fun discard(open: Open) {
        runCatching { open.workFd?.close() }
        open.work?.delete()
        open.target.abandon()
    }

    /** Logs the packet ranges the capture skipped. */
    fun noteSkips(context: Context, skips: List<LongRange>) {
        if (skips.isEmpty()) return
        val seconds = skips.sumOf { it.last - it.first + 1L } * 20L / 1000.0
        Log.i("JemRec", "save: the capture skipped %d stretch(es), %.1fs".format(skips.size, seconds))
    }

    /**
     * Marks the daemon recording [number] as failing since now (keeping an earlier start), or, with
     * [clear], as no longer failing.
     */
    fun failingSince(context: Context, number: String, clear: Boolean) = synchronized(AfterCall) {
        val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
        val failing = prefs.getStringSet("failing_recordings", emptySet()) ?: emptySet()
        val earlier = failing.firstOrNull { it.startsWith("$number|") }
        val rest = failing - setOfNotNull(earlier)
        val now = if (clear) rest else rest + (earlier ?: "$number|${clock()}|0")
        if (now != failing) prefs.edit { putStringSet("failing_recordings", now) }
    }

    /** Counts one more failed save of [number], logging why. */
    fun failedAgain(context: Context, number: String, outcome: Outcome.Failed) = synchronized(AfterCall) {
        val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
        val failing = prefs.getStringSet("failing_recordings", emptySet()) ?: emptySet()
        val earlier = failing.firstOrNull { it.startsWith("$number|") }
        val (since, count) = earlier?.split('|')?.let { it[1].toLong() to it[2].toInt() } ?: (clock() to 0)
        prefs.edit { putStringSet("failing_recordings", failing - setOfNotNull(earlier) + "$number|$since|${count + 1}") }
        Log.w("JemRec", "save: ${FileNames.forLog(number)} failed ${count + 1} time(s): ${outcome.reason}")
    }

    /**
     * Saves every recording the daemon holds, one after another; each comes back with its direction
     * and what saving it came to. A recording that fails stays on the daemon for the next time.
     */
    suspend fun reconcile(context: Context): ArrayList<Triple<String, Boolean, Outcome>> = saving.withLock {
        val outcomes = ArrayList<Triple<String, Boolean, Outcome>>()
        val names = DaemonClient.listPendingOrNull(context) ?: return@withLock outcomes
        for (name in names) {
            val outcome = runCatching { save(context, name) }.rethrowingCancellation()
                .getOrElse { Outcome.Failed("The recording could not be fetched: ${it.javaClass.simpleName}") }
            Log.i("JemRec", "save: $name -> ${outcome.javaClass.simpleName}")
            outcomes += Triple(name, DaemonFile.parse(name).incoming, outcome)
        }
        outcomes
    }

    /** Fetches the daemon recording [recfile], writes it as Ogg Opus into the store, tags and publishes it. */
    private suspend fun save(context: Context, recfile: String): Outcome {
        // A save that published everything but was cut off before the daemon's delete only deletes.
        val journal = synchronized(SavePlan) { SavePlan.of(context, recfile) as? SaveJournal.Publishing }
        if (journal != null && journal.parts.isNotEmpty() && journal.parts.all { it.done }) {
            if (DaemonClient.delete(context, recfile)) synchronized(SavePlan) { SavePlan.done(context, recfile) }
            return Outcome.Skipped
        }
        val file = DaemonFile.parse(recfile)
        val start = file.start ?: return Outcome.Failed("The recording's name carries no start.")
        val fetched = DaemonClient.fetch(30_000, context, recfile)
        return withContext(Dispatchers.IO) { AudioStream(fetched.socket, fetched.lengthFirst) }.use { stream ->
            if (stream.codecId != "opus") return Outcome.Failed("The recorder sent ${stream.codecId}, not Opus.")
            val head = withContext(Dispatchers.IO) { stream.readPacket() }
            if (head == null || !head.isConfig) {
                // Nothing was captured: the daemon's copy goes, and the call counts as empty.
                DaemonClient.delete(context, recfile)
                return Outcome.Empty
            }
            val tracked = AfterCall.calls(context).lastOrNull { it.incoming == file.incoming && kotlin.math.abs(it.id - start) < 120_000L }
            val party = tracked?.number?.let { FileNames.Party(it, null, null) }
            val name = FileNames.build(FileNames.format(context), start, file.incoming, party)
            val target = RecordingStore.open(context, name)
                ?: return Outcome.Failed("There is nowhere to save recordings.")
            val part = Part(target.name, file.incoming, start, listOf(0L..Long.MAX_VALUE / 2), -1L)
            val clock = PacketClock(start, null, true)
            val transfer = Transfer(context, recfile, listOf(part), clock, true)
            val open = transfer.open(part, target, head.data)
            transfer.open[part] = open
            try {
                withContext(Dispatchers.IO) {
                    while (true) {
                        val packet = stream.readPacket() ?: break
                        if (packet.isConfig) continue
                        val slot = clock.next(packet.pts)
                        if (open.firstSlot < 0L) open.firstSlot = slot
                        open.lastSlot = slot
                        transfer.lastSlot = slot
                        open.writer.write(packet.data)
                    }
                }
            } catch (e: Throwable) {
                discard(open)
                throw e
            }
            val expected = stream.expected
            transfer.read = if (expected == null || stream.counting.taken >= expected) WriteOutcome.Read.COMPLETE
            else WriteOutcome.Read.BROKE_OFF
            if (transfer.read != WriteOutcome.Read.COMPLETE) {
                discard(open)
                return Outcome.Failed("The recording was cut off while it was fetched.")
            }
            open.writer.close()
            val packets = open.writer.packets
            if (packets == 0L) {
                discard(open)
                DaemonClient.delete(context, recfile)
                return Outcome.Empty
            }
            try {
                withContext(Dispatchers.IO) {
                    open.copyIn(RecordingSaverLambda4(false, false).invoke(part))
                    open.work?.delete()
                }
            } catch (e: Throwable) {
                discard(open)
                throw e
            }
            // A call the answering machine took carries its _msg tag: it is saved as a message.
            val outcome = publish(
                context, recfile, arrayListOf(open to (packets to packets * 0.02)), emptyList(), null,
                false, file.messenger == null, file.message != null,
            )
            if (outcome is Outcome.Saved) synchronized(SavePlan) { SavePlan.done(context, recfile) }
            outcome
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
                    AfterCall.noteRecording(
                        context,
                        recorded.startMillis,
                        recorded.incoming,
                        seconds,
                        recorded.callAt,
                    )
                } else {
                    // The key has the form "v:5000:out:12", built from the start, the direction
                    // and the whole seconds.
                    AfterCall.add(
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
