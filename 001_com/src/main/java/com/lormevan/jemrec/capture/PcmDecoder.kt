/*
 * Feeds compressed audio samples from a MediaExtractor to the caller's buffer through Input,
 * stopping before untilUs. Plain copies each sample unchanged. Joining reads a run of samples into
 * one array and rewrites them as a single sample with a new two-byte header, optional length bytes
 * and each payload minus its first byte. A sample that Joining refuses for a run is kept for the
 * next call, so calls must go in order on one extractor.
 */
package com.lormevan.jemrec.capture

import android.media.MediaExtractor
import java.nio.ByteBuffer

/** Readers of compressed samples for decoding to PCM. */
class PcmDecoder {
    /** Supplies compressed samples one at a time. */
    interface Input {
        /** Writes the next sample into [buffer] and returns its time in microseconds, or -1 when none is left. */
        fun next(buffer: ByteBuffer): Long
    }

    class Track(val durationUs: Long, val mime: String, val channels: Int) {
        /**
         * Compares mime, duration and channel count, and hashCode combines the same three fields,
         * so equal tracks hash alike.
         */
        override fun equals(other: Any?) =
            other is Track && other.mime == mime && other.durationUs == durationUs &&
                other.channels == channels
        override fun hashCode() = 31 * (31 * mime.hashCode() + durationUs.hashCode()) + channels
        override fun toString() = "Track(mime=$mime, durationUs=$durationUs, channels=$channels)"
    }

    /** Joins consecutive single-frame samples of one configuration into a single multi-frame sample. */
    class Joining(
        private val extractor: MediaExtractor,
        private val untilUs: Long,
    ) : Input {
        /**
         * Holds the first sample at offset 0 and each joined sample right after the one before, so
         * payloads can be copied out in order.
         */
        private val read = ByteBuffer.allocate(65536)

        /**
         * Length of each sample in the current run; its 48 entries cap how many samples one call
         * joins.
         */
        val sizes = IntArray(48)
        /**
         * Length and time of a sample that was read but refused for the previous run; zero means
         * nothing is held.
         */
        private var held = 0
        private var heldAtUs = 0L
        override fun next(buffer: ByteBuffer): Long {
            // A held sample is already at the start of read, so it is used without touching the
            // extractor.
            val first = if (held > 0) {
                sizes[0] = held
                heldAtUs.also { held = 0 }
            } else {
                extractor.sampleTime.also {
                    val length = readAt(0)
                    if (length < 0) return -1L
                    sizes[0] = length
                }
            }
            val array = read.array()
            val version = array[0].toInt() and 0xFF
            var members = 1
            // Frame length of the first sample's configuration, in the units of AudioCheck.frameUnits
            val config = version ushr 3
            // Example: a first byte of 0x08 gives config 1, which is below 12, so the entry at
            // index 1 gives 8.
            val timecode = when {
                config < 12 -> intArrayOf(4, 8, 16, 24)[config and 3]
                config < 16 -> intArrayOf(4, 8)[config and 1]
                else -> intArrayOf(1, 2, 4, 8)[config and 3]
            }
            var range = timecode
            var cursor = sizes[0]
            // Upper bound on the output size. The first sample needs two header bytes, up to two
            // length bytes and its length less one. Each joined sample adds its length less one
            // plus up to two length bytes.
            var added = sizes[0] + 3
            // Only a first sample of at least two bytes whose low two bits are zero starts a run.
            if (cursor >= 2 && array[0].toInt() and 0x03 == 0) while (true) {
                val time = extractor.sampleTime
                val length = readAt(cursor)
                if (length < 0) break
                val member1 = array[cursor].toInt() and 0xFF
                // A follower is refused if it is under two bytes, its low two bits are set, or its
                // upper six bits differ from the first sample's. It is also refused if the run is
                // full, frame units would pass 48, or the output could overflow the caller's
                // buffer.
                if (length < 2 || array[cursor].toInt() and 0x03 != 0 || member1 and 0xFC != (version and 0xFC) ||
                    members >= sizes.size || range + AudioCheck.frameUnits(array[cursor]) > 48 ||
                    added + length + 1 > buffer.capacity()
                ) {
                    // Kept back for the next call.
                    held = length
                    heldAtUs = time
                    break
                }
                sizes[members++] = length
                range += AudioCheck.frameUnits(array[cursor])
                cursor += length
                added += length + 1
            }
            buffer.clear()
            if (members > 0) when {
                members == 1 -> buffer.put(array, 0, sizes[0])
                else -> {
                    val equal = (1 until members).all { sizes[it] == sizes[0] }
                    // Keeps the upper six bits and sets the low two to 3. The next byte holds the
                    // count, with 0x80 set when lengths differ.
                    buffer.put((version and 0xFC or 0x03).toByte())
                    buffer.put(((if (equal) 0 else 0x80) or members).toByte())
                    if (!equal) {
                        for (index in 0 until members - 1) {
                            // Every sample but the last gets a length. Example: 1000 gives 252
                            // then 187, since 252 + 4 × 187 = 1000.
                            val remaining = sizes[index] - 1
                            // Lengths from 252 on take two bytes.
                            if (remaining < 252) {
                                buffer.put(remaining.toByte())
                            } else {
                                val low = (remaining and 3) + 252
                                buffer.put(low.toByte())
                                buffer.put(((remaining - low) / 4).toByte())
                            }
                        }
                    }
                    var offset = 0
                    for (index in 0 until members) {
                        // Skips each sample's first byte, which the new header replaces.
                        buffer.put(array, offset + 1, sizes[index] - 1)
                        offset += sizes[index]
                    }
                }
            } else require(false)
            // Moves the refused sample to the front so the next call starts from it.
            if (held > 0) System.arraycopy(array, cursor, array, 0, held)
            return first
        }

        private fun readAt(offset: Int): Int {
            val time = extractor.sampleTime
            // Stop at the clip end.
            if (time < 0 || time >= untilUs) return -1
            // At offset zero the read goes ahead whatever the size. Further in, a sample too big
            // for the space left returns -1 without advancing, so the next call reads it at offset
            // zero.
            return if (offset <= 0 || extractor.sampleSize <= read.capacity() - offset) {
                extractor.readSampleData(read, offset).takeIf { it >= 0 }?.also { extractor.advance() } ?: -1
            } else -1
        }
    }

    /** One sample at a time. */
    class Plain(private val extractor: MediaExtractor, private val untilUs: Long) : Input {
        override fun next(buffer: ByteBuffer): Long {
            val time = extractor.sampleTime
            if (time < 0 || time >= untilUs) return -1L
            val length = extractor.readSampleData(buffer, 0)
            if (length < 0) return -1L
            // Leaves the position at the sample's end, as the puts in Joining do.
            buffer.position(length)
            extractor.advance()
            return time
        }
    }
}
