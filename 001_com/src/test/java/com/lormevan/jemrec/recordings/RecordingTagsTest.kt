/*
 * A three-page Ogg Opus stream is built in memory, RecordingTags.splice writes a Facts value into
 * it, and the result is read back through readHeaders and parseTags. The test checks that the
 * facts survive, and that withKept adds only the kept flag.
 */
package com.lormevan.jemrec.recordings

import com.lormevan.jemrec.audio.OggPages
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class RecordingTagsTest {
    /**
     * Each page holds one packet behind a single lacing byte equal to its size, so packets must
     * stay under 256 bytes; serial is 7, the CRC field starts at 0, and OggPages.sealed is run
     * over the finished page.
     */
    private fun page(flags: Int, granule: Long, seq: Int, packet: ByteArray): ByteArray {
        val header = ByteBuffer.allocate(27).order(ByteOrder.LITTLE_ENDIAN)
        header.put("OggS".toByteArray()).put(0).put(flags.toByte()).putLong(granule).putInt(7).putInt(seq).putInt(0)
            .put(1)
        return (header.array() + byteArrayOf(packet.size.toByte()) + packet).also(OggPages::sealed)
    }

    @Test
    fun splicedFactsReadBack() {
        // The comment header is the OpusTags magic followed by a zero vendor length and a zero
        // comment count, 16 bytes in all.
        val tags = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).put("OpusTags".toByteArray()).putInt(0).putInt(0)
        // Flag 2 marks the first page and flag 4 the last. The OpusHead packet is 8 magic bytes
        // plus 11 zero bytes, 19 in all, and the audio page ends at granule 960.
        val file = page(2, 0, 0, "OpusHead".toByteArray() + ByteArray(11)) + page(0, 0, 1, tags.array()) +
            page(4, 960, 2, byteArrayOf((31 shl 3).toByte(), 1, 2))
        val facts = RecordingTags.Facts(incoming = true, caller = "Ann", startedAt = 1700000000000, part = false, callAt = 5)
        val out = ByteArrayOutputStream()
        BufferedOutputStream(out).use { assertTrue(RecordingTags.splice(BufferedInputStream(ByteArrayInputStream(file)), it, facts)) }

        val tagsPage = RecordingTags.readHeaders(ByteArrayInputStream(out.toByteArray())).first!!.tags
        // The tags packet is taken from the page's bodyStart to its end before it is parsed.
        val fields = RecordingTags.parseTags(tagsPage.bytes.copyOfRange(tagsPage.bodyStart, tagsPage.bytes.size))!!.fields
        assertEquals(facts, RecordingTags.facts(fields))
        assertEquals(facts.copy(kept = true), RecordingTags.facts(RecordingTags.withKept(fields, true)))
    }
}
