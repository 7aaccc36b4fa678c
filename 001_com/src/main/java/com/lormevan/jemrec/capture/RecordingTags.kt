package com.lormevan.jemrec.capture

import android.content.Context
import android.os.ParcelFileDescriptor
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

/**
 * Reading and writing an Ogg Opus file's comments. Opus keeps its tags as "NAME=value" text,
 * and that is where the app records what the file is (a message or a call, incoming or
 * outgoing, who it's with) and whether you keep it.
 *
 * Rewriting the tags of a finished file in place goes through [headStart] and [rewrite];
 * writing them while copying a file goes through [splice].
 */
object RecordingTags {

    private val OGGS = "OggS".toByteArray(Charsets.US_ASCII)
    private val OPUS_HEAD = "OpusHead".toByteArray(Charsets.US_ASCII)
    private val OPUS_TAGS = "OpusTags".toByteArray(Charsets.US_ASCII)

    // Ogg's CRC-32: MSB-first, polynomial 0x04C11DB7, zero initial value, no reflection.
    private val CRC_TABLE = IntArray(256).also { table ->
        for (i in 0 until 256) {
            var crc = i shl 24
            repeat(8) {
                crc = if (crc and 0x80000000.toInt() != 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1
            }
            table[i] = crc
        }
    }

    val keeping = Any()

    /** What a recording's comments say it is - and whether it is kept. */
    data class Facts(
        /** Whether the recording is a message. */
        val message: Boolean = false,
        /** True for incoming, false for outgoing, null when not stored. */
        val incoming: Boolean?,
        /** Trimmed; blank counts as absent. */
        val caller: String? = null,
        val kept: Boolean = false,
    )

    /** An Ogg page carrying [packet], built on the header of the page [head] it replaces. */
    private fun pageFor(head: Page, packet: ByteArray): ByteArray {
        // A page holds at most 255 segments of 255 bytes.
        require(packet.size < 255 * 255) { "a tags packet of ${packet.size} bytes" }
        // A packet that is an exact multiple of 255 bytes still needs a final segment shorter than
        // 255 to end it. So 510 bytes give segments 255, 255, 0, and 600 bytes give 255, 255, 90.
        val segments = packet.size / 255 + 1
        val segmentTable = ByteArray(segments) { i ->
            (when {
                i < packet.size / 255 -> 255
                else -> packet.size % 255
            }).toByte()
        }
        // The header comes off the page this replaces; only the segment count and the CRC change.
        val page = head.bytes.copyOfRange(0, 27) + segmentTable + packet
        page[26] = segments.toByte()
        // Bytes 22..25 hold the CRC, little-endian.
        for (i in 22..25) page[i] = 0                  // the CRC is computed with its own field zeroed
        var crc = 0
        // MSB-first table CRC over the whole page, header included.
        for (b in page) crc = (crc shl 8) xor CRC_TABLE[(crc ushr 24) xor (b.toInt() and 0xFF)]
        ByteBuffer.wrap(page, 22, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(crc)
        return page
    }

    private class Tags(val vendor: ByteArray, val fields: ArrayList<String>, val size: Int)

    /** An OpusTags packet parsed back into its records, or null when it isn't one. */
    private fun parseTags(packet: ByteArray): Tags? = runCatching {
        val b = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
        b.position(OPUS_TAGS.size)
        /**
         * A length past the end throws inside runCatching, so a malformed packet yields null
         * rather than a failure.
         */
        val vendor = ByteArray(b.int.also { require(it in 0 .. b.remaining()) }).also { b.get(it) }
        val count = b.int
        /**
         * Each record needs at least its 4-byte length. Bounding the count this way rejects a
         * corrupt count before it can size a huge list.
         */
        require(count in 0..(b.remaining() / 4))
        val fields = ArrayList<String>(count)
        repeat(count) {
            val len = b.int.also { l -> require(l in 0 .. b.remaining()) }
            val raw = ByteArray(len)
            b.get(raw)
            fields.add(String(raw, Charsets.UTF_8))
        }
        /**
         * The size counts any zero padding after the records, so a rewrite can reuse the full
         * slot.
         */
        Tags(vendor, fields, packet.size)
    }.getOrNull()

    /**
     * What the recording's comments say it is, null when they aren't this app's, or a failure
     * when they can't be read.
     */
    fun read(context: Context, recording: Recording): Result<Facts?> = runCatching {
        // A direct file path is preferred over the content URI.
        val stream = recording.filePath?.let { FileInputStream(it) }
            ?: context.contentResolver.openInputStream(recording.uri)
            ?: error("no stream")
        stream.buffered().use { input ->
            val (head, _) = readHeaders(input)
            // The body after the segment table is the whole tags packet, since the page was
            // checked to hold just one.
            head?.let { parseTags(it.tags.bytes.copyOfRange(it.tags.bodyStart, it.tags.bytes.size)) }
                ?.let { facts(it.fields) }
        }
    }

    /**
     * Sets or clears the keep field in the recording's comments.
     *
     * Returns whether the file was changed.
     */
    fun writeKept(context: Context, recording: Recording, kept: Boolean): Boolean {
        recording.filePath?.let { path ->
            // Rewrite the tags page in place and flush the file to disk when it changed.
            RandomAccessFile(path, "rw").use { file ->
                val channel = file.channel
                // channel.write never returns null. So written is true exactly when rewrite
                // produced a page.
                val written = rewrite(headStart(channel), kept)?.let { pageFile ->
                    channel.write(ByteBuffer.wrap(pageFile.second), pageFile.first.toLong())
                } != null
                // The sync only happens when bytes were written, so an untouched file costs no
                // flush.
                if (written) file.fd.sync()
                return written
            }
        }
        // No direct path: go through a descriptor from the content resolver.
        context.contentResolver.openFileDescriptor(recording.uri, "rw")?.use { pfd ->
            return rewriteIn(pfd, kept)
        }
        // Reached only when there is no path and the resolver gives no descriptor.
        return false
    }

    /** Size of an OpusTags packet holding [vendor] and [fields]. */
    fun needed(vendor: ByteArray, fields: List<ByteArray>): Int =
        OPUS_TAGS.size + 4 + vendor.size + 4 + fields.sumOf { it.size + 4 }

    /** Passes on what each named file's comments say to the places that track it. */
    internal fun note(context: Context, facts: ArrayList<Pair<String, Facts>>) {
        // The lists are built only when non-empty, so the plan is not called with nothing.
        facts.filter { it.second.message }.map { it.first }.takeIf { it.isNotEmpty() }?.let { SavePlan.mark(context, it) }
        facts.filter { it.second.kept }.map { it.first }.takeIf { it.isNotEmpty() }?.let { SavePlan.set(context, it, true) }
        // Directions, for the files whose comments state one.
        FileNames.noteDirections(context, facts.mapNotNull { (name, read) -> read.incoming?.let { name to it } }.toMap())
        // Callers, only where the name gives an app but no caller.
        FileNames.noteCallers(
            context,
            facts.mapNotNull { (name, read) ->
                val parsed = FileNames.parse(name)
                // A caller is passed on only when the parsed name gives an app but no caller of
                // its own.
                val caller = read.caller?.takeIf { parsed?.app != null && parsed.caller == null }
                caller?.let { name to it }
            }.toMap(),
        )
    }

    /** The file's first bytes: room for two pages of the largest size. */
    private fun headStart(channel: FileChannel): ByteArrayInputStream {
        // 130614 is twice the largest Ogg page: 2 × (27 header bytes + 255 table bytes + 255 × 255
        // body bytes) = 2 × 65307. That is enough to hold the head page and the tags page whatever
        // their size.
        val buffer = ByteBuffer.allocate(130614)
        var position = 0L
        while (buffer.hasRemaining()) {
            val read = channel.read(buffer, position)
            if (read <= 0) break
            position += read
        }
        return ByteArrayInputStream(buffer.array(), 0, buffer.position())
    }

    /**
     * A new temporary file in the no-backup `saving` folder. Entries there older than a day
     * are deleted first.
     */
    fun workFile(context: Context): File {
        val dir = File(context.noBackupFilesDir, "saving")
        dir.mkdirs()
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day by modification time.
        dir.listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > 24L * 60 * 60 * 1000 }
            ?.forEach { it.delete() }
        return File.createTempFile("rec", ".ogg", dir)
    }

    /**
     * Copies [input] to [out] with its tags page replaced by one carrying [facts]. When the
     * headers aren't ones this can tag, the bytes are copied unchanged.
     *
     * Returns whether the tags were written.
     */
    fun splice(input: BufferedInputStream, out: BufferedOutputStream, facts: Facts): Boolean {
        val (headers, copied) = readHeaders(input)
        val pieces = headers?.let { h ->
            parseTags(h.tags.bytes.copyOfRange(h.tags.bodyStart, h.tags.bytes.size))?.let { t ->
                val fields = buildList {
                    add("JEMREC=1")
                    if (facts.message) add("JEMREC_MESSAGE=1")
                    facts.incoming?.let { add("JEMREC_DIRECTION=" + if (it) "in" else "out") }
                    facts.caller?.trim()?.takeIf { it.isNotEmpty() }
                        ?.let {
                            add("JEMREC_CALLER=" +
                                if (it.length > 120) it.take(if (it[119].isHighSurrogate()) 119 else 120) else it)
                        }
                    if (facts.kept) add("JEMREC_KEEP=1")
                }
                // Sized as if the keep field were present, so the page can later be rewritten
                // in place at the same size.
                val carried = withKept(fields, true)
                val blobs = carried.map { it.toByteArray(Charsets.UTF_8) }
                // This writes the fields without the keep field into a slot sized for them with
                // it. The floor of 512 bytes adds zero padding as spare room.
                tagsPacket(t.vendor, fields, size = maxOf(512, needed(t.vendor, blobs)))?.let { packet ->
                    h.head.bytes to pageFor(h.tags, packet)
                }
            }
        }
        when {
            pieces != null -> {
                // On success the copied bytes are exactly these two pages. The head page goes out
                // unchanged and the tags page is replaced.
                out.write(pieces.first)
                out.write(pieces.second)
            }
            // Not headers this can tag: write what was read unchanged.
            else -> out.write(copied)
        }
        // Everything after the two header pages is copied as it stands.
        input.copyTo(out)
        return pieces != null
    }

    /**
     * The tags page rewritten with the keep field set or cleared, and the offset it goes at.
     * Null unless the file carries this app's tags and the new page is the same size as the old.
     */
    internal fun rewrite(input: ByteArrayInputStream, keep: Boolean): Pair<Int, ByteArray>? {
        val (headers, _) = readHeaders(input)
        val headersLen = headers?.let {
            parseTags(it.tags.bytes.copyOfRange(it.tags.bodyStart, it.tags.bytes.size))
                ?.takeIf { t -> facts(t.fields) != null }
                ?.let { t ->
                    tagsPacket(t.vendor, withKept(t.fields, keep), t.size)
                        ?.let { packet ->
                            pageFor(it.tags, packet)
                                .takeIf { page -> page.size == it.tags.bytes.size }
                                ?.let { page -> it.head.bytes.size to page }
                        }
                }
        }
        return headersLen
    }

    fun rewriteIn(pfd: ParcelFileDescriptor, keep: Boolean): Boolean {
        val input = FileInputStream(pfd.fileDescriptor).channel
        val output = FileOutputStream(pfd.fileDescriptor).channel
        // On null nothing is written, and the descriptor is left unsynced.
        val (offset, bytes) = rewrite(headStart(input), keep) ?: return false
        output.write(ByteBuffer.wrap(bytes), offset.toLong())
        pfd.fileDescriptor.sync()
        return true
    }

    /**
     * Reads the first two pages. Returns the headers when they are an OpusHead page and an
     * OpusTags page holding one whole packet, along with every byte read.
     */
    private fun readHeaders(input: InputStream): Pair<Headers?, ByteArray> {
        val kept = Kept(input)
        val first = readPage(kept)
        val second = first?.let { readPage(kept) }
        // The head page must begin the stream; the tags page must hold a single packet:
        // every segment 255 bytes but the last.
        fun gather(): Headers? {
            if (first == null || second == null) return null
            // Byte 5 is the header-type flag; bit 0x02 marks the beginning of the stream.
            if (!first.startsWith(OPUS_HEAD) || (first.bytes[5].toInt() and 2) == 0) return null
            // The tags page must have no flags set: it is not a continuation, not the first page
            // and not the last.
            if (!second.startsWith(OPUS_TAGS) || (second.bytes[5].toInt() and 0xFF) != 0) return null
            val entries = second.bytes[26].toInt() and 0xFF
            if (entries <= 0) return null
            // All lacing values except the last must be 255, so the page holds a single packet.
            repeat(entries - 1) { if ((second.bytes[27 + it].toInt() and 0xFF) != 0xFF) return null }
            // The last lacing value must be below 255, or the packet would continue onto the next
            // page.
            if ((second.bytes[26 + (second.bytes[26].toInt() and 0xFF)].toInt() and 0xFF) == 0xFF) return null
            return Headers(first, second)
        }
        return gather() to kept.copy.toByteArray()
    }

    private fun readPage(kept: Kept): Page? {
        val fixed = ByteArray(27)
        // Every page must start with the "OggS" capture pattern; anything else ends the read.
        if (!readFully(kept, fixed) || !OGGS.indices.all { fixed[it] == OGGS[it] }) return null
        val segments = fixed[26].toInt() and 0xFF
        val table = ByteArray(segments).also { if (!readFully(kept, it)) return null }
        var bodyLen = 0
        for (i in 0 until segments) bodyLen += table[i].toInt() and 0xFF
        val body = ByteArray(bodyLen).also { if (!readFully(kept, it)) return null }
        return Page(27 + segments, fixed + table + body)
    }

    private fun readFully(kept: Kept, into: ByteArray): Boolean {
        var done = 0
        while (done < into.size) {
            val read = kept.read(into, done, into.size - done)
            if (read < 0) return false
            done += read
        }
        return true
    }

    /** Keeps a copy of everything read, so the bytes can be written out unchanged. */
    private class Kept(source: InputStream) : InputStream() {
        private val input = source
        val copy = ByteArrayOutputStream()
        /**
         * Only bytes actually returned are copied; -1 at the end of the stream is not recorded.
         */
        override fun read(): Int = input.read().also { if (it >= 0) copy.write(it) }
        override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
            input.read(buffer, offset, length).also { if (it > 0) copy.write(buffer, offset, it) }
    }

    /** An Ogg page's bytes, and where its body starts after the segment table. */
    private class Page(val bodyStart: Int, val bytes: ByteArray) {
        fun startsWith(prefix: ByteArray): Boolean =
            bytes.size >= bodyStart + prefix.size && prefix.indices.all { bytes[bodyStart + it] == prefix[it] }
    }

    private class Headers(val head: Page, val tags: Page)

    /** An OpusTags packet of exactly [size] bytes, zero-padded, or null when the fields don't fit. */
    private fun tagsPacket(vendor: ByteArray, fields: List<String>, size: Int): ByteArray? {
        val blobs = fields.map { it.toByteArray(Charsets.UTF_8) }
        if (needed(vendor, blobs) > size) return null
        val buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(OPUS_TAGS).putInt(vendor.size).put(vendor).putInt(blobs.size)
        for (blob in blobs) buffer.putInt(blob.size).put(blob)
        return buffer.array()
    }

    /**
     * Every keep entry is removed whatever its case, so at most one remains afterwards.
     */
    internal fun withKept(fields: List<String>, keep: Boolean): List<String> =
        fields.filterNot { it.substringBefore('=').equals("JEMREC_KEEP", ignoreCase = true) } +
            if (keep) listOf("JEMREC_KEEP=1") else emptyList()

    internal fun facts(fields: ArrayList<String>): Facts? {
        // Only keys are uppercased; values are compared as written. Entries without '=' are
        // dropped, and for a repeated key the later entry wins.
        val values = fields.filter { it.contains('=') }
            .associate { it.substringBefore('=').uppercase() to it.substringAfter('=') }
        // Without the app's own marker field the tags aren't this app's.
        if (values["JEMREC"] == null) return null
        return Facts(
            message = values["JEMREC_MESSAGE"] == "1",
            incoming = when (values["JEMREC_DIRECTION"]) {
                "in" -> true
                "out" -> false
                else -> null
            },
            caller = values["JEMREC_CALLER"]?.trim()?.takeIf { it.isNotEmpty() },
            kept = values["JEMREC_KEEP"] == "1",
        )
    }
}
