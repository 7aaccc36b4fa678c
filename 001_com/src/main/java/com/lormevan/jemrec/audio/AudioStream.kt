package com.lormevan.jemrec.audio

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.FilterInputStream
import java.io.IOException
import java.net.Socket
import java.nio.ByteBuffer
import java.util.Arrays

/**
 * An open audio connection, with its codec id read off and its packets read one at a time.
 *
 * The stream may open with a length: a first word of four zero bytes, making up with the next four
 * bytes a big-endian int64 of the stream's length, followed by the codec id. Otherwise the first word
 * is the codec id itself, four ASCII characters. Every packet then has a 12-byte header, a big-endian
 * uint64 (low 61 bits timestamp, bit 62 codec config, bit 61 key frame) followed by a big-endian int32
 * packet length, and the packet itself.
 */
internal class AudioStream(val socket: Socket, lengthFirstStream: Boolean?) : AutoCloseable {

    /** Counts the bytes read through it. */
    class Counting(stream: BufferedInputStream) : FilterInputStream(stream) {
        var taken = 0L

        override fun read(): Int = super.read().also { if (it >= 0) taken++ }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
            super.read(buffer, offset, length).also { if (it > 0) taken += it }

        override fun skip(count: Long): Long = super.skip(count).also { taken += it }
    }

    val counting = socket.getInputStream().let {
        Counting((it as? BufferedInputStream) ?: BufferedInputStream(it, 1024 * 8))
    }

    val input = DataInputStream(counting)

    /** The stream's length as sent ahead of the codec id, or null if none was sent. */
    val expected: Long?

    /** The codec id, read off the socket before the stream's packets. */
    val codecId: String

    init {
        val first = ByteArray(4)
        var got = 0
        while (got < first.size) {
            val n = input.read(first, got, first.size - got)
            if (n < 0) break
            got += n
        }
        // Only a caller expecting no prefix gets EOFException, which marks a plain empty reply.
        if (got == 0) {
            if (lengthFirstStream == false) throw EOFException("nothing to read")
            throw IOException("the recorder's reply was cut off before its first byte")
        }
        if (got < first.size) throw IOException("the recorder's reply was cut short in its first word")

        val lengthBytes = ByteArray(4)
        // Four zero bytes mark a length prefix, so a codec id of four zero bytes cannot be told
        // apart from one.
        var read = if (first.all { it == 0.toByte() }) {
            var got = 0
            while (got < lengthBytes.size) {
                val n = input.read(lengthBytes, got, lengthBytes.size - got)
                if (n < 0) break
                got += n
            }
            got
        } else {
            -1
        }

        val head: ByteArray
        // Four zero bytes and then an end, with no prefix expected, become a codec id that trims
        // to "".
        if (read < 0 || (read == 0 && lengthFirstStream == false)) {
            // No length prefix: the first word is the codec id itself.
            expected = null
            head = first
        } else {
            if (read < lengthBytes.size) throw IOException("the recorder's reply was cut short in its length")
            // The top four bytes are zero, so the length is 0 to 2^32-1. For example, bytes 00 00
            // 00 00 00 00 01 00 give 256.
            expected = ByteBuffer.wrap(first + lengthBytes).long
            // From here on, taken counts bytes from the codec id onward. Without a prefix it
            // counts from the first word.
            counting.taken = 0L
            head = ByteArray(4)
            try {
                input.readFully(head)
            } catch (e: EOFException) {
                // A declared length of zero ending here is a plain end, not a cut.
                if (expected == 0L) throw e
                throw IOException("the recording was cut short before its codec id")
            }
        }

        // Trimming drops padding at or below space, NUL included, so "ab  " becomes "ab".
        codecId = String(head, Charsets.US_ASCII).trim { it <= ' ' }
    }

    override fun close() {
        // Each close is wrapped so the socket still closes if closing the input throws.
        runCatching { input.close() }
        runCatching { socket.close() }
    }

    /** The next packet, or null once the stream has ended. A stream that ends mid-packet has ended. */
    fun readPacket(): Packet? {
        val firstWord: Long
        val length: Int
        try {
            firstWord = input.readLong()
            length = input.readInt()
        } catch (ignored: EOFException) {
            // A stream that ends mid-header has ended; it carries no partial packet.
            return null
        }

        // A length this far off means the stream has slipped out of sync.
        if (length < 0 || length > 1024 * 1024) {
            throw IllegalStateException("implausible packet length $length; the stream is out of sync")
        }

        val data = ByteArray(length)
        try {
            input.readFully(data)
        } catch (ignored: EOFException) {
            return null
        }

        // Bit 63 is ignored. For example, 0x6000_0000_0000_0010 gives pts 16, config and key
        // frame.
        return Packet(
            pts = firstWord and 0x1fff_ffff_ffff_ffffL,
            isConfig = firstWord and 0x4000_0000_0000_0000L != 0L,
            isKeyFrame = firstWord and 0x2000_0000_0000_0000L != 0L,
            data = data,
        )
    }

    /** The socket plus whether its first reply carried the stream's length. */
    class Fetched(val socket: Socket, val lengthFirst: Boolean?)

    class Packet(
        val pts: Long,
        val isConfig: Boolean,
        val isKeyFrame: Boolean,
        val data: ByteArray,
    ) {
        // Packets compare by timestamp and contents only.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Packet) return false
            // The flags are left out, and hashCode uses the same fields so it stays consistent.
            return pts == other.pts && Arrays.equals(data, other.data)
        }

        override fun hashCode(): Int = pts.hashCode() * 31 + Arrays.hashCode(data)

        override fun toString(): String =
            "Packet(pts=$pts, isConfig=$isConfig, isKeyFrame=$isKeyFrame, data=${Arrays.toString(data)})"
    }

}
