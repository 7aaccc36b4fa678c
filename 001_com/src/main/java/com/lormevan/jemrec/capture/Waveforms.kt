package com.lormevan.jemrec.capture

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.io.IOException
import java.nio.ShortBuffer
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Works out each clip's waveform. Decoding is heavy, so it is done once:
 * the result is kept in memory and in the cache folder, and read back from
 * there afterwards.
 */
object Waveforms {
    /** Cache folders of earlier formats. They are deleted whenever found. */
    private val OLD_DIRS = listOf("waveforms-v1")

    /** Locks shared out by key hash, so one key is never worked out twice at once. */
    private val decoding = Array(16) { Any() }

    /** Keys whose file is being written; no waveform is worked out or kept for them. */
    private val writing = ConcurrentHashMap.newKeySet<String>()

    /** Waveforms we have already worked out, so scrolling back up is instant. */
    private val inMemory = object : LinkedHashMap<String, List<Float>>(16, 0.75f, true) {
        // The map is in access order, so past 100 entries the least recently read one is dropped.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<Float>>?) = size > 100
    }

    /** How many waveforms were written to the cache in this process. */
    private val _kept = MutableStateFlow(0)
    val kept: StateFlow<Int> = _kept.asStateFlow()

    /** Where a waveform is kept. */
    internal fun cacheFile(context: Context, key: String): File {
        // Old folders are looked for on every call, not only once.
        OLD_DIRS.forEach { dir ->
            File(context.cacheDir, dir).takeIf { it.exists() }?.let { runCatching { it.deleteRecursively() } }
        }
        val dir = File(context.cacheDir, "waveforms-v2")
        return File(dir, "${hashOf(key)}.lvl")
    }

    /**
     * One decoded stretch of the clip: its loudness per 20 ms frame, and
     * the frame number in the whole clip where it begins.
     */
    internal class Part(val firstFrame: Int, val frames: FloatArray)

    /**
     * How many threads decode the clip:
     * - one under half a minute of audio,
     * - else at most one per two cores,
     * - at most one per 15 s,
     * - and at most four.
     */
    private fun splitsFor(durationUs: Long, cores: Int): Int =
        if (durationUs < 30_000_000L) 1
        else min(4, min(max(1, cores / 2), (durationUs / 15_000_000L).toInt()))

    /**
     * Decodes the clip from [startUs] to [endUs] into 20 ms RMS frames.
     * [shouldContinue] is asked after every decoded chunk.
     */
    @Throws(IOException::class)
    private fun decodePart(context: Context, uri: Uri, startUs: Long, endUs: Long, shouldContinue: () -> Boolean): Part {
        val acc = Stretch()
        AudioCheck.decode(
            context, uri, acc::format,
            { samples: ShortBuffer, timeUs: Long ->
                if (acc.firstFrame < 0 && acc.held == null) {
                    // The first chunk waits here until the next one comes.
                    acc.held = ShortArray(samples.remaining()).also { samples.get(it) }
                    acc.heldAtUs = timeUs
                } else {
                    acc.held?.let { leading ->
                        acc.firstFrame = (acc.heldAtUs / 20_000L).toInt()
                        acc.held = null
                        acc.feed(ShortBuffer.wrap(leading))
                    }
                    acc.feed(samples)
                }
                shouldContinue()
            },
            startUs, endUs,
        )
        // A first chunk that is still held places the part by its own time.
        acc.held?.let { leading ->
            acc.firstFrame = (acc.heldAtUs / 20_000L).toInt()
            acc.held = null
            acc.feed(ShortBuffer.wrap(leading))
        }
        // With no chunk at all, `firstFrame` is still -1, so the empty part is placed at 0.
        val first = max(0, acc.firstFrame)
        // A part-filled last frame is kept, as the RMS of just the samples it has.
        if (acc.frames.filled > 0) acc.frames.endFrame()
        return Part(first, acc.frames.rms.copyOf(acc.frames.count))
    }

    /** Turns a file into the values the waveform is drawn from, or null if it cannot be. */
    fun levels(context: Context, uri: Uri, key: String, shouldContinue: () -> Boolean): List<Float>? {
        if (key in writing) return null
        synchronized(inMemory) { inMemory[key] }?.let { return it }
        // Held so that two threads can never work the same file out twice.
        synchronized(decoding[key.hashCode() and (decoding.size - 1)]) {
            val keptAt = cacheFile(context, key)
            // A missing file throws and a file of the wrong size gives null; both lead to working
            // the waveform out again.
            runCatching { fromBytes(keptAt.readBytes()) }.getOrNull()?.let {
                synchronized(inMemory) { inMemory[key] = it }
                return it
            }
            val result = workOut(context, uri, key, shouldContinue) ?: return null
            // A write for this key started meanwhile: hand the result back without keeping it.
            if (key in writing) return result
            synchronized(inMemory) { inMemory[key] = result }
            val storedAt = runCatching {
                keptAt.parentFile?.mkdirs()
                // Each level is kept as one byte: 0.5 gives 127.5, rounded to 128.
                keptAt.writeBytes(ByteArray(result.size) { result[it].times(255f).roundToInt().coerceIn(0, 255).toByte() })
            }
            // Counted as kept only once it is actually there.
            storedAt.onSuccess { _kept.update { it + 1 } }
                .onFailure { Log.w("JemRec", "waveform: could not keep it: $it") }
            return result
        }
    }

    private const val COLUMNS = 800
    private const val DB_FLOOR = -55.0
    private const val TALLEST_WANTED_PEAK = -20.0

    // How far before its share each later part starts decoding, so parts overlap.
    private const val SEEK_BACK_US = 1_000_000L

    /** The frames of [samples] that column [k] of [n] covers; never empty. */
    internal fun slice(k: Int, n: Int, samples: Int): IntRange {
        val from = (k.toLong() * samples / n).toInt()
        return from until min(samples, max(from + 1, ((k + 1) * samples.toLong() / n).toInt()))
    }

    /**
     * Sum of the absolute differences between [part], slid by [shift]
     * frames, and what is already placed in [into], over frames [from, to).
     */
    private fun shiftError(from: Int, to: Int, part: Part, into: FloatArray, shift: Int): Double {
        var sum = 0.0
        for (t in from until to) {
            // Where the part has no frame, the placed level itself counts.
            val s = t - part.firstFrame - shift
            sum += if (s in part.frames.indices) abs(into[t] - part.frames[s]).toDouble() else into[t].toDouble()
        }
        return sum
    }

    /**
     * Knits the decoded [parts] into one track of [n] frames (or up to the
     * end of the furthest part when [n] is not positive). Frames already
     * placed are kept; a later part only fills in after them.
     */
    internal fun place(n: Int, parts: List<Part>): FloatArray {
        // `parts` must not be empty, because `maxOf` throws on an empty list.
        val end = parts.maxOf { it.firstFrame + it.frames.size }
        // A duration of 0 gives `n` of 0, so the track is then sized from the furthest decoded
        // frame.
        val frames = max(if (n > 0) n else end, 0)
        val into = FloatArray(frames)
        var placed = 0
        parts.forEachIndexed { k, part ->
            val rms = part.frames
            val fromS = part.firstFrame
            // Where a part overlaps loud frames already placed, it is slid by
            // up to 3 frames to fit best, if that fits at least 10 % better.
            var shift = 0
            if (k > 0) {
                // The match runs from 13 frames into this part to 3 frames before the placed end,
                // so every shift from -3 to 3 reads only placed frames and real part frames.
                val from = fromS + 13
                val to = placed - 3
                if (to - from >= 6) {
                    var quiet = true
                    // Levels are RMS in 16-bit sample units; if none in the window is above 60, no
                    // shift is tried.
                    for (t in from until to) if (into[t] > 60f) quiet = false
                    if (!quiet) {
                        // The range is never empty, so `!!` cannot fail; on equal error the most
                        // negative shift wins.
                        shift = (-3..3).minByOrNull { shiftError(from, to, part, into, it) }!!
                        // The shift is kept only if it cuts the error below 90 % of no shift: with
                        // 100 unshifted, a shift needs under 90.
                        if (!(shiftError(from, to, part, into, shift) < shiftError(from, to, part, into, 0) * 0.9)) shift = 0
                    }
                }
            }
            val at = fromS + shift
            // Only frames at or past `placed` are written, so where parts overlap the earlier part
            // wins; frames past the track's end are dropped one by one.
            rms.indices.forEach { s -> val t = at + s; if (t >= placed) { if (t >= frames) return@forEach; into[t] = rms[s] } }
            placed = max(placed, min(frames, at + rms.size))
        }
        return into
    }

    /** Decodes the whole clip into 20 ms frames, in [splits] parts on their own threads. */
    private fun decodeFrames(context: Context, uri: Uri, durationUs: Long, splits: Int, shouldContinue: () -> Boolean): FloatArray {
        // Rounds up to whole 20 ms frames: 1_010_000 µs gives 51.
        val frameCount = ((durationUs + 19_999L) / 20_000L).toInt()
        if (splits > 1 && durationUs > 0) {
            val share = durationUs / splits
            val slices = arrayOfNulls<Part>(splits)
            val failures = arrayOfNulls<Throwable>(splits)
            val threads = ArrayList<Thread>(splits)
            for (k in 0 until splits) {
                val thread = Thread({
                    val tail = k == splits - 1
                    // The last part reads to the end of the stream, so frames lost to rounding in
                    // `share` are still decoded.
                    val until = if (tail) Long.MAX_VALUE else (k + 1) * share
                    try {
                        // Later parts start 1 s early, and that overlap is what `place` matches
                        // them over.
                        val from = if (k != 0) max(0L, k * share - SEEK_BACK_US) else 0L
                        slices[k] = decodePart(context, uri, from, until, shouldContinue)
                    } catch (e: Throwable) { failures[k] = e }
                }, "jemrec-waveform-$k")
                thread.start()
                threads.add(thread)
            }
            // All threads are joined before results are read, so none is still writing into
            // `slices`.
            threads.forEach { it.join() }
            // First failure wins, in part order, so the caller sees the same
            // error no matter which thread got there first.
            failures.firstNotNullOfOrNull { it }?.let { throw it }
            // With no failure, each thread has set its slice, so `!!` holds.
            return place(frameCount, slices.map { it!! })
        }
        return place(frameCount, listOf(decodePart(context, uri, 0, Long.MAX_VALUE, shouldContinue)))
    }

    private fun workOut(context: Context, uri: Uri, key: String, shouldContinue: () -> Boolean): ArrayList<Float>? {
        val t0 = SystemClock.elapsedRealtime()
        var splits = 1
        val pcm = try {
            val info = AudioCheck.probe(context, uri) ?: error("no audio track")
            val durationUs = info.durationUs
            val cores = Runtime.getRuntime().availableProcessors()
            // For example, 2 min on 8 cores gives 4 threads, and 40 s on 8 cores gives 2.
            splits = splitsFor(durationUs, cores)
            decodeFrames(context, uri, durationUs, splits, shouldContinue)
        } catch (e: Exception) {
            Log.w("JemRec", "waveform: ${FileNames.forLog(key)} could not be decoded: $e")
            return null
        }
        // If stopped after decoding, nothing is returned or kept.
        if (!shouldContinue()) return null
        // Each column shows the loudest frame under it in dB, scaled from the
        // floor up to the loudest column, which counts as at least -20 dB.
        val runs = ArrayList<Float>(COLUMNS)
        if (pcm.isNotEmpty()) {
            val peaks = DoubleArray(COLUMNS) { k ->
                var sample = 0f
                for (i in slice(k, COLUMNS, pcm.size)) sample = max(sample, pcm[i])
                // Levels are 16-bit RMS, so dividing by 32768 gives dBFS: 3277 is about -20 dB.
                // Silence is set at -120 dB, below the floor, so it maps to 0.
                if (sample <= 0f) -120.0 else 20 * log10(sample / 32768.0)
            }
            // A quiet clip is not stretched to full height: with a -40 dB top, the span is 35 dB
            // and that column shows at 15/35, about 0.43.
            val topDb = max(peaks.max(), TALLEST_WANTED_PEAK)
            val span = topDb - DB_FLOOR
            repeat(COLUMNS) { k -> runs += ((peaks[k] - DB_FLOOR) / span).coerceIn(0.0, 1.0).toFloat() }
        } else repeat(COLUMNS) { runs += 0f }
        // There are 50 frames per second, so size / 50 is whole seconds.
        Log.i("JemRec", "waveform: ${FileNames.forLog(key)}, ${pcm.size / 50} s of audio, worked out in ${SystemClock.elapsedRealtime() - t0} ms ($splits at once, joined)")
        return runs
    }

    /**
     * Uses the first 12 bytes of SHA-256, giving a 24-character hex file name.
     */
    private fun hashOf(key: String): String =
        MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).take(12).joinToString("") { "%02x".format(it) }

    internal fun fromBytes(bytes: ByteArray): List<Float>? {
        // Only a file of exactly one byte per column is accepted.
        if (bytes.size != COLUMNS) return null
        return bytes.map { (it.toInt() and 0xff) / 255f }
    }

    /** Sums squared samples into 20 ms RMS frames. */
    private class FrameLevels(sampleRate: Int, channels: Int) {
        /**
         * Interleaved samples per 20 ms: 48 kHz stereo gives 2 × 960 = 1920.
         */
        var perFrame = max(1, channels.coerceIn(1, 8) * (sampleRate / 50))
        var rms = FloatArray(1024)
        var count = 0
        var filled = 0
        var squares = 0.0
        private var chunk = ShortArray(0)

        fun endFrame() {
            if (count == rms.size) rms = rms.copyOf(count * 2)
            // `filled` is never 0 here: `feed` ends a frame only when `filled` reaches `perFrame`,
            // which is at least 1.
            rms[count++] = sqrt(squares / filled).toFloat()
            squares = 0.0
            filled = 0
        }

        fun feed(buffer: ShortBuffer) {
            val n = buffer.remaining()
            if (chunk.size < n) chunk = ShortArray(n)
            buffer.get(chunk, 0, n)
            for (i in 0 until n) {
                val v = chunk[i].toDouble()
                squares += v * v
                if (++filled == perFrame) endFrame()
            }
        }
    }

    /** What one part's decode collects. */
    private class Stretch {
        var drop = 0
        var held: ShortArray? = null
        var heldAtUs = 0L
        var sampleRate = 48_000
        var channels = 2
        val frames = FrameLevels(sampleRate, channels)
        var firstFrame = -1

        /** Takes the decoder's format, as long as no samples have come yet. */
        fun format(rate: Int, ch: Int) {
            if (held == null && firstFrame < 0) {
                sampleRate = rate
                channels = ch.coerceIn(1, 8)
                // The frame length changes only before any sample is summed, so no frame mixes two
                // lengths.
                if (frames.count == 0 && frames.filled == 0) {
                    frames.perFrame = max(1, ch.coerceIn(1, 8) * (rate / 50))
                }
            }
        }

        fun feed(buffer: ShortBuffer) {
            if (drop > 0) {
                val n = min(drop, buffer.remaining())
                buffer.position(buffer.position() + n)
                drop -= n
            }
            if (buffer.hasRemaining()) frames.feed(buffer)
        }
    }
}
