/*
 * Builds a small Ogg Opus file in memory and runs OggPages.mend on it through a read lambda and a
 * write lambda. Both lambdas work on the same byte array, so the rewrites land in file, where the
 * test then reads them. Both audio pages are written with a granule of 7. The test checks that
 * mend replaced these with running sample totals and flagged the last page as end of stream.
 */
package com.lormevan.jemrec.audio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class OggPagesTest {
    /**
     * The 27-byte header is little-endian: the capture pattern, version 0, the flags, the granule,
     * serial 7, the sequence number, a zero checksum and the segment count. One lacing byte
     * follows per packet, so each packet here must stay under 255 bytes.
     */
    private fun page(flags: Int, granule: Long, seq: Int, vararg packets: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        val header = ByteBuffer.allocate(27).order(ByteOrder.LITTLE_ENDIAN)
        header.put("OggS".toByteArray()).put(0).put(flags.toByte()).putLong(granule).putInt(7).putInt(seq).putInt(0)
            .put(packets.size.toByte())
        out.write(header.array())
        packets.forEach { out.write(it.size) }
        packets.forEach { out.write(it) }
        return out.toByteArray()
    }

    /**
     * The granule position starts 6 bytes into a page header.
     */
    private fun granule(file: ByteArray, at: Int) = ByteBuffer.wrap(file, at + 6, 8).order(ByteOrder.LITTLE_ENDIAN).long

    @Test
    fun mendRewritesGranulesFromThePacketsAndEndsTheStream() {
        val frame20ms = byteArrayOf((31 shl 3).toByte(), 1, 2) // config 31, one frame: 960 samples
        val twoFrames = byteArrayOf(((31 shl 3) or 1).toByte(), 1, 2, 3) // code 1: two frames
        val pages = listOf(
            page(2, 0, 0, "OpusHead".toByteArray() + ByteArray(11)),
            page(0, 0, 1, "OpusTags".toByteArray() + ByteArray(8)),
            page(0, 7, 2, frame20ms, frame20ms),
            page(0, 7, 3, twoFrames),
        )
        // Concatenates the four pages into one file.
        val file = pages.reduce { a, b -> a + b }
        val mended = OggPages.mend(
            { pos, buf, off, len ->
                val n = minOf(len, file.size - pos.toInt()); file.copyInto(buf, off, pos.toInt(), pos.toInt() + n); n
            },
            { pos, bytes -> bytes.copyInto(file, pos.toInt()) },
        )
        assertTrue(mended)
        val third = pages[0].size + pages[1].size
        val last = third + pages[2].size
        // Page three holds two one-frame packets of 960 samples, giving 1920. The last page adds
        // one two-frame packet, so 1920 + 1920 = 3840.
        assertEquals(1920L, granule(file, third))
        assertEquals(3840L, granule(file, last))
        // The 0x04 bit of the header-type byte, 5 bytes into the page, is the end-of-stream flag.
        assertEquals(4, file[last + 5].toInt() and 4)
    }
}
