/*
 * Reads, rewrites and re-checksums the Ogg pages of an Opus stream, either from a sequential
 * InputStream or through a positional read function. join pulls pages with next and batches them
 * until one more page would push the combined segment table past 255 entries. It hands each batch
 * to joinFlush, which builds one merged page, renumbers it and seals its CRC with sealed. mend
 * walks pages in place with readAt and recomputes each granule position from packet TOC bytes
 * through one Positions instance, which must see the pages in stream order, and writes back only
 * pages whose bytes changed.
 */
package com.lormevan.jemrec.audio

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.jvm.internal.Ref

/**
 * Provides utility functions for reading, parsing, and modifying OGG Opus audio files.
 * Handles reading OGG pages, repairing broken streams,
 * combining OGG parts, and calculating granule positions.
 */
object OggPages {
    private val OGGS = "OggS".toByteArray(Charsets.US_ASCII)
    private val OPUS_HEAD = "OpusHead".toByteArray(Charsets.US_ASCII)

    /**
     * Lookup table for the Ogg CRC-32: polynomial 0x04c11db7 processed most significant bit first,
     * so entry i is the remainder of byte i placed in the top 8 bits after eight shift-and-xor
     * steps.
     */
    private val CRC_TABLE = IntArray(256) { i ->
        var r = i shl 24
        repeat(8) {
            r = if (r and 0x8000_0000.toInt() != 0) (r shl 1) xor 0x04c11db7 else r shl 1
        }
        r
    }

    /**
     * Calculates audio granule positions for reconstructing Opus packet timestamps.
     * From the TOC byte (and, for code 3 packets, the frame count byte) of each packet it
     * computes the number of 48kHz samples the packet contains.
     *
     * @property headers Number of OGG header packets still to skip (e.g. ID + Comment headers).
     * @property start Holds the first bytes of the packet currently being read.
     * @property total Cumulative granule position computed so far.
     * @property started Number of bytes of the current packet held in [start].
     */
    class Positions private constructor(
        private var headers: Int,
        private val start: Any,
        private var total: Long,
        private var started: Int,
    ) {
        /**
         * start is always a two-slot IntArray, enough for the TOC byte and the code 3 frame count
         * byte.
         */
        constructor(headers: Int) :
                this(headers, IntArray(2), 0, 0)

        /**
         * Returns the granule position after the last packet that ends on [page],
         * or -1 if no packet ends on it.
         */
        fun of(page: Page): Long {
            // started and firstBytes persist between calls, so a packet continued across pages
            // keeps the first bytes seen on the earlier page.
            val firstBytes = (start as IntArray)
            val bytes = page.bytes
            var pos = page.bodyStart
            val segs = page.segments
            var added = false

            for (i in 0 until segs) {
                val len = bytes[27 + i].toInt() and 0xff
                repeat(len) { k ->
                    if (started < 2) firstBytes[started++] = bytes[pos + k].toInt() and 0xff
                }
                pos += len
                // A lacing value below 255 closes a packet, including a 0 that ends a packet whose
                // length is a multiple of 255 or an empty packet.
                if (len != 255) {
                    // Header and empty packets add no samples but still count as ending here, so a
                    // page that ends only header packets reports 0.
                    if (headers > 0) headers--
                    else if (started > 0) {
                        val toc = firstBytes[0]
                        val countByte = if (started > 1) firstBytes[1] else 0
                        // TOC code 0 means one frame and codes 1 and 2 mean two frames; code 3
                        // takes the count from the low six bits of the second byte, which is 0 if
                        // the packet had only one byte.
                        val frames =
                            when (toc and 3) {
                                0 -> 1
                                1, 2 -> 2
                                else -> countByte and 0x3F
                            }
                        val config = (toc and 0xFF) shr 3
                        // Frame length in units of 120 samples (2.5 ms at 48 kHz): configs 0 to 11
                        // give 10, 20, 40 or 60 ms, configs 12 to 15 give 10 or 20 ms, and configs
                        // 16 to 31 give 2.5, 5, 10 or 20 ms.
                        val units =
                            when {
                                config < 12 -> intArrayOf(4, 8, 16, 24)[config and 3]
                                config < 16 -> intArrayOf(4, 8)[config and 1]
                                else -> intArrayOf(1, 2, 4, 8)[config and 3]
                            }
                        // For example, TOC 0xFC has code 0, so one frame, and config 31 selects 8
                        // units, so 8 * 1 * 120 = 960 samples are added.
                        total += units * frames * 120L
                    }
                    started = 0
                    added = true
                }
            }
            // -1 when every segment on the page was 255 long, that is, when a packet continues
            // onto the next page.
            return if (added) total else -1L
        }
    }

    class Page(val bytes: ByteArray) {
        val segments get() = bytes[26].toInt() and 0xff
        val bodyStart get() = 27 + segments
        val headerType get() = bytes[5].toInt() and 0xff
        val serial
            get() = ByteBuffer.wrap(bytes, 14, 4).order(ByteOrder.LITTLE_ENDIAN).int

        /**
         * True when the body is at least as long as p and begins with it; mend uses it to find the
         * OpusHead identification header.
         */
        fun startsWith(p: ByteArray): Boolean {
            if (bytes.size - bodyStart < p.size) return false
            return (p.indices).all { bytes[bodyStart + it] == p[it] }
        }
    }

    /** A page read by [next], or none and the bytes read before the stream stopped being pages. */
    class Next(val page: Page?, val rest: ByteArray)

    /**
     * Reads in three steps: the fixed 27-byte header, then the segment table sized by byte 26,
     * then the body sized by the sum of the lacing values. A short read or a missing OggS pattern
     * gives a null page, with everything consumed so far in rest.
     */
    fun next(i: InputStream): Next {
        val h = ByteArray(27)
        var n = readUpTo(i, h, 0)
        if (n < 27) return Next(null, h.copyOf(n))
        if (!OGGS.indices.all { h[it] == OGGS[it] }) return Next(null, h.copyOf(n))

        val segs = h[26].toInt() and 0xff
        val tmp = h.copyOf(27 + segs)
        n = readUpTo(i, tmp, 27)
        if (n < tmp.size) return Next(null, tmp.copyOf(n))

        val bodyLen = run { var s = 0; for (k in 0 until segs) s += tmp[27 + k].toInt() and 0xff; s }
        val full = tmp.copyOf(27 + segs + bodyLen)
        n = readUpTo(i, full, tmp.size)
        if (n < full.size) return Next(null, full.copyOf(n))

        return Next(Page(full), ByteArray(0))
    }

    /**
     * Fills b from off0 until it is full or the stream ends; a short count is the only sign of end
     * of stream.
     */
    private fun readUpTo(i: InputStream, b: ByteArray, off0: Int): Int {
        var off = off0
        while (off < b.size) {
            val r = i.read(b, off, b.size - off)
            if (r < 0) break
            off += r
        }
        return off
    }

    /**
     * b holds the page from its start, so buffer offset off sits at file position pos + off; a
     * result of 0 or less stops the loop.
     */
    private fun readFully(read: (Long, ByteArray, Int, Int) -> Int, pos: Long, b: ByteArray, off0: Int): Int {
        var off = off0
        while (off < b.size) {
            val r = read(pos + off, b, off, b.size - off)
            if (r <= 0) break
            off += r
        }
        return off
    }

    /**
     * Same parse as next, but at an absolute position; null means no whole page starts at pos.
     */
    private fun readAt(read: (Long, ByteArray, Int, Int) -> Int, pos: Long): Page? {
        val h = ByteArray(27)
        if (readFully(read, pos, h, 0) < 27) return null
        if (!OGGS.indices.all { h[it] == OGGS[it] }) return null

        val segs = h[26].toInt() and 0xff
        val tmp = h.copyOf(27 + segs)
        if (readFully(read, pos, tmp, 27) < tmp.size) return null

        val bodyLen = (27 until tmp.size).sumOf { tmp[it].toInt() and 0xff }
        val full = tmp.copyOf(tmp.size + bodyLen)
        if (readFully(read, pos, full, tmp.size) < full.size) return null
        return Page(full)
    }

    /**
     * Writes the page held from the previous call and keeps the new merged page in heldPage, so
     * the caller must write heldPage after the last call. pending must total at most 255 segments,
     * because the count is stored in one byte.
     */
    fun joinFlush(
        pending: MutableList<Pair<Page, Long>>,
        serial: Ref.IntRef,
        heldPage: Ref.ObjectRef<ByteArray?>,
        out: BufferedOutputStream,
    ) {
        if (pending.isEmpty()) return
        // serial holds the next page sequence number, seeded on first use from bytes 18 to 21 of
        // the first pending page.
        if (serial.element < 0)
            serial.element =
                ByteBuffer.wrap(pending[0].first.bytes, 18, 4).order(ByteOrder.LITTLE_ENDIAN).int

        val seq = serial.element++
        val first = pending.first().first
        val lastFlags = pending.last().first.headerType
        val segCount = pending.sumOf { it.first.segments }
        val bodyLen = pending.sumOf { it.first.bytes.size }

        // The merged page is the first header, then every segment table back to back, then every
        // body in the same order, so the lacing values still line up with the packet data.
        val frame = ByteArrayOutputStream(bodyLen).apply {
            write(first.bytes, 0, 27)
            pending.forEach { (p, _) -> write(p.bytes, 27, p.segments) }
            pending.forEach { (p, _) -> write(p.bytes, p.bodyStart, p.bytes.size - p.bodyStart) }
        }.toByteArray()

        // Only the continued-packet bit of the first page and the end-of-stream bit of the last
        // page are kept.
        frame[5] = ((first.headerType and 1) or (lastFlags and 4)).toByte()
        // Takes the last pending granule that is not -1; for example, granules 960 and -1 give
        // 960.
        val gp = pending.asReversed().firstOrNull { it.second != -1L }?.second ?: -1L
        ByteBuffer.wrap(frame, 6, 8).order(ByteOrder.LITTLE_ENDIAN).putLong(gp)
        ByteBuffer.wrap(frame, 18, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(seq)
        frame[26] = segCount.toByte()
        sealed(frame)

        heldPage.element?.let { out.write(it) }
        heldPage.element = frame
        pending.clear()
    }

    /**
     * The CRC field must be zero while hashing; the register starts at 0, has no final xor, and
     * the result is stored little-endian.
     */
    fun sealed(p: ByteArray) {
        for (k in 22..25) p[k] = 0
        val bb = ByteBuffer.wrap(p, 22, 4).order(ByteOrder.LITTLE_ENDIAN)
        var crc = 0
        for (b in p) crc = (crc shl 8) xor CRC_TABLE[(crc ushr 24) xor (b.toInt() and 0xff)]
        bb.putInt(crc)
    }

    /**
     * Copies the pages of [input] to [output] joined into fewer pages, as many whole pages to one
     * as 255 segments hold; what follows the last whole page is written as it was read.
     */
    fun join(input: InputStream, output: OutputStream) {
        val out = BufferedOutputStream(output)
        val pending = mutableListOf<Pair<Page, Long>>()
        val serial = Ref.IntRef().apply { element = -1 }
        val held = Ref.ObjectRef<ByteArray?>()
        while (true) {
            val next = next(input)
            val page = next.page
            // For example, a batch of 200 segments followed by a page of 100 segments is written
            // as two pages.
            if (page == null || pending.sumOf { it.first.segments } + page.segments > 255) {
                joinFlush(pending, serial, held, out)
            }
            // Once no more pages can be read, the held page is written, then any trailing bytes
            // that did not form a page, unchanged.
            if (page == null) {
                held.element?.let { out.write(it) }
                out.write(next.rest)
                break
            }
            pending += page to ByteBuffer.wrap(page.bytes, 6, 8).order(ByteOrder.LITTLE_ENDIAN).long
        }
        out.flush()
    }

    /**
     * Rewrites granule positions in place and sets end of stream on the final page; returns false
     * when the first page does not hold OpusHead.
     */
    fun mend(
        read: (pos: Long, buf: ByteArray, off: Int, len: Int) -> Int,
        write: (pos: Long, bytes: ByteArray) -> Unit,
    ): Boolean {
        if (readAt(read, 0L)?.startsWith(OPUS_HEAD) != true) return false
        var pos = 0L
        var serial: Int? = null
        var lastPage: Pair<Long, ByteArray>? = null
        // 2 skips the identification and comment header packets.
        val positions = Positions(2)

        while (true) {
            val p = readAt(read, pos) ?: break
            // Stops at an unreadable page, another serial, or a new beginning-of-stream page, so
            // later chained streams stay untouched.
            if (serial != null && (p.serial != serial || (p.headerType and 2) != 0)) break
            serial = p.serial

            val raw = positions.of(p)
            val bytes = p.bytes
            val old =
                ByteBuffer.wrap(bytes, 6, 8).order(ByteOrder.LITTLE_ENDIAN).getLong()

            // Only pages whose stored granule differs are resealed and rewritten at their own
            // position, so page sizes never change.
            if (old != raw) {
                ByteBuffer.wrap(bytes, 6, 8).order(ByteOrder.LITTLE_ENDIAN).putLong(raw)
                sealed(bytes)
                write(pos, bytes)
            }
            lastPage = pos to bytes
            pos += bytes.size
        }

        // lb is the same array that may already have been rewritten above, so writing it again
        // also keeps its corrected granule.
        val (lp, lb) = lastPage ?: return false
        // Bit 4 marks end of stream; the last page is written only when that bit has to be added.
        if (lb[5].toInt() and 0x4 == 0) {
            if (lb[5].toInt() and 0x4 == 0) {
                lb[5] = (lb[5].toInt() or 0x4).toByte()
                sealed(lb)
            }
            write(lp, lb)
        }

        return true
    }
}
