package com.lormevan.jemrec.recordings

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import com.lormevan.jemrec.audio.PcmDecoder
import kotlin.jvm.internal.Ref
import kotlin.math.log10

/** Works out, and remembers, the shape of a recording's sound, so it can be drawn at a glance.
 *
 *  The shape is remembered two ways: in memory, and in a cache file beside the audio, so it is
 *  not decoded again each time a row comes on screen or the process is restarted.
 */
object Waveforms {

    /** How many bars a shape has. */
    const val SAMPLES = 800

    /** Decoded frames per second of audio. */
    private const val FRAMES_PER_SECOND = 50

    /** The level, in dB below full scale, that is drawn as an empty bar. */
    private const val QUIET_DB = -55.0

    /** The top of the scale is the loudest bar, but never below this, so a quiet recording is not
     *  stretched to fill the card. */
    private const val LOUDEST_FLOOR_DB = -20.0

    /** Locks that keep the same recording from being decoded twice at once. A recording takes the
     *  one its id hashes to. */
    val decoding = Array(16) { Any() }

    /** One step of a 64-bit linear congruential generator held in [seed], as a value in [0, 1). */
    fun inventedNext(seed: Ref.LongRef): Double {
        seed.element = seed.element * 6364136223846793005L + 1442695040888963407L
        // The top 53 bits over 2^53 (9.007199254740992E15) give a value in [0, 1). The multiply
        // and add above wrap around in Long, which is the modulo 2^64 the generator relies on.
        return (seed.element ushr 11) / 9.007199254740992E15
    }

    fun isBeingWritten(id: String): Boolean = id in WaveformCache.writing

    /** One level in 0..1 for each of [SAMPLES] slices of the audio, or null when the recording is
     *  still being written, cannot be decoded, or [keepGoing] says to stop. */
    fun levels(context: Context, id: String, uri: Uri, keepGoing: () -> Boolean): List<Float>? {
        // A recording still being written would give a shape of only part of its audio, so none is
        // made or cached for it yet.
        if (id in WaveformCache.writing) return null
        // A shape already in memory is returned without taking a lock.
        WaveformCache.remembered(id)?.let { return it }
        // Callers asking for the same recording wait here, then find the one that got in first
        // has already left the shape in the cache.
        return synchronized(decoding[id.hashCode() and (decoding.size - 1)]) {
            // The lock index masks the hash with size - 1, which gives 0..15 even for a negative
            // hash only while the array size is a power of two. The disc cache is read again
            // inside the lock, so a caller that waited finds the file the first caller wrote.
            WaveformCache.read(context, id)?.also { WaveformCache.remember(id, it) }
                ?: decode(id, context, uri, keepGoing)?.also { shape ->
                    // A recording that started being written meanwhile is not cached.
                    if (id !in WaveformCache.writing) WaveformCache.keep(context, id, shape)
                }
        }
    }

    /** Forgets whatever shape was known for [id], in memory and on disc, now that it has been
     *  written. */
    fun writingEnded(context: Context, id: String) {
        WaveformCache.writing -= id
        synchronized(WaveformCache.inMemory) {
            val iterator = WaveformCache.inMemory.keys.iterator()
            while (iterator.hasNext()) {
                val other = iterator.next()
                if (other == id) iterator.remove()
            }
        }
        runCatching { WaveformCache.cacheFile(context, id).delete() }
    }

    private fun decode(
        id: String,
        context: Context,
        uri: Uri,
        keepGoing: () -> Boolean
    ): List<Float>? {
        val started = SystemClock.elapsedRealtime()
        var joined = 1
        val frames = try {
            // error() throws, so a file with no audio track ends in the catch below like any other
            // decoding failure.
            val track = PcmDecoder.probe(context, uri) ?: error("no audio track")
            val durationUs = track.durationUs
            val processors = Runtime.getRuntime().availableProcessors()
            // Recordings of 30 s or more are decoded in parts at once: at most four, at most half
            // the processors, and each part at least 15 s long.
            joined = if (durationUs < 30_000_000L) {
                1
            } else {
                // Durations are in microseconds. For example, 100 s on 8 processors gives min(4,
                // min(4, 6)) = 4 parts, and 40 s on 8 processors gives 40 / 15 = 2 parts.
                minOf(4, minOf(maxOf(1, processors / 2), (durationUs / 15_000_000L).toInt()))
            }
            PcmDecoder.decodeFrames(context, uri, durationUs, joined, keepGoing)
        } catch (e: Exception) {
            Log.w("JemRec", "waveform: ${FileNames.forLog(id)} could not be decoded: $e")
            return null
        }

        // A stop asked for during decoding throws away even a finished result, so nothing is
        // cached.
        if (!keepGoing()) return null

        val levels = if (frames.isNotEmpty()) {
            // Each bar is the loudest frame in its slice, in dB below full scale.
            val bars = DoubleArray(SAMPLES) { bar ->
                val from = (bar * frames.size.toLong() / SAMPLES).toInt()
                // With fewer frames than bars, slices share frames. For 400 frames, bars 0 and 1
                // both read frame 0. Long arithmetic keeps bar * size from overflowing Int.
                val to = minOf(frames.size, maxOf(from + 1, ((bar + 1) * frames.size.toLong() / SAMPLES).toInt()))
                var peak = 0f
                for (i in from until to) peak = maxOf(peak, frames[i])
                // Full scale is 32768. A silent slice gets -120 dB instead of log10(0), which is
                // negative infinity, and it is clamped to 0 below.
                if (peak <= 0f) -120.0 else log10(peak / 32768.0) * 20.0
            }
            // Each bar is put against the loudest of the lot.
            val loudest = maxOf(bars.max(), LOUDEST_FLOOR_DB)
            // QUIET_DB maps to 0 and the loudest bar to 1. With the loudest at -10 dB, a bar at
            // -32.5 dB gives 22.5 / 45 = 0.5. With the loudest at -30 dB, the floor of -20
            // applies, and that bar gives 25 / 35, about 0.71.
            bars.map { ((it - QUIET_DB) / (loudest - QUIET_DB)).coerceIn(0.0, 1.0).toFloat() }
        } else {
            // Nothing was decoded: a flat line.
            List(SAMPLES) { 0f }
        }

        Log.i(
            "JemRec",
            "waveform: ${FileNames.forLog(id)}, ${frames.size / FRAMES_PER_SECOND} s of audio, worked out in " +
                "${SystemClock.elapsedRealtime() - started} ms " +
                "($joined at once, joined)",
        )
        return levels
    }
}
