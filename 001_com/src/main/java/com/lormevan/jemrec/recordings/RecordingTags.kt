package com.lormevan.jemrec.recordings

import android.content.Context
import android.os.ParcelFileDescriptor
import android.util.Log
import com.lormevan.jemrec.audio.OggPages
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * What a recording says about itself, kept as Ogg Opus comment fields in the
 * file itself (JEMREC=1).
 */
object RecordingTags {
    const val MAX_CALLER = 120

    data class Facts(
        val message: Boolean = false,
        /** null when no direction was recorded. */
        val incoming: Boolean?,
        val caller: String? = null,
        val kept: Boolean = false,
        /** Capture start. */
        val startedAt: Long?,
        val part: Boolean,
        val callAt: Long? = null,
    )

    /** The parsed OpusTags packet: vendor, comment fields and the packet's size. */
    class Tags(val vendor: ByteArray, val fields: ArrayList<String>, val size: Int)

    /** The OpusHead and OpusTags pages at the start of a file. */
    class Headers(val head: OggPages.Page, val tags: OggPages.Page)

    /** Passes reads through while keeping a copy of every byte read. */
    class Kept(val input: InputStream) : InputStream() {
        val copy = ByteArrayOutputStream()

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val read = input.read(b, off, len)
            if (read > 0) copy.write(b, off, read)
            return read
        }

        override fun read(): Int {
            val read = input.read()
            if (read >= 0) copy.write(read)
            return read
        }
    }

    val OPUS_HEAD: ByteArray = "OpusHead".toByteArray(Charsets.US_ASCII)
    val OPUS_TAGS: ByteArray = "OpusTags".toByteArray(Charsets.US_ASCII)
    val keeping = Any()

    internal fun facts(fields: List<String>): Facts? {
        val map = fields.filter { '=' in it }
            .associate { it.substringBefore('=').uppercase() to it.substringAfter('=') }
        // Any JEMREC value counts, not only 1.
        if (map["JEMREC"] == null) return null
        return Facts(
            message = map["JEMREC_MESSAGE"] == "1",
            incoming = when (map["JEMREC_DIRECTION"]) {
                "in" -> true
                "out" -> false
                else -> null
            },
            caller = map["JEMREC_CALLER"]?.trim()?.takeIf { it.isNotEmpty() },
            kept = map["JEMREC_KEEP"] == "1",
            startedAt = map["JEMREC_START"]?.toLongOrNull(),
            part = map["JEMREC_PART"] == "1",
            callAt = map["JEMREC_CALL"]?.toLongOrNull(),
        )
    }

    /** The facts a recording's tags carry, or null when it has none of ours. */
    fun read(context: Context, recording: Recording): Result<Facts?> = runCatching {
        val src = recording.location.read(context).buffered()
        src.use {
            val tag = readHeaders(it).first?.tags ?: return@use null
            parseTags(tag.bytes.copyOfRange(tag.bodyStart, tag.bytes.size))
                ?.fields?.let { fields -> facts(fields) }
        }
    }

    /** Bytes an OpusTags packet with this vendor and these fields takes. */
    fun needed(vendor: ByteArray, fields: List<ByteArray>): Int =
        OPUS_TAGS.size + 4 + vendor.size + 4 + fields.sumOf { it.size + 4 }

    /** A page like [page] that carries [packet] alone, in one piece. */
    fun pageFor(page: OggPages.Page, packet: ByteArray): ByteArray {
        // 65025 is 255 × 255. Below it, the lacing never needs more than the 255 segments byte 26
        // can count.
        require(packet.size < 65025) { "a tags packet of ${packet.size} bytes" }
        // One segment per full 255 bytes plus a last, shorter one. A 600-byte packet gets lacing
        // 255, 255, 90. A 510-byte packet ends with a 0, which marks the packet's end.
        val segments = packet.size / 255 + 1
        val lacing = ByteArray(segments) {
            if (it < packet.size / 255) (-1).toByte() else (packet.size % 255).toByte()
        }
        // The first 27 bytes keep the old page's header fields. Only the segment count and the
        // lacing are new.
        val built = page.bytes.copyOfRange(0, 27) + lacing + packet
        built[26] = segments.toByte()
        OggPages.sealed(built)
        return built
    }

    /**
     * Short or truncated packets throw inside runCatching and give null. Bytes after the last
     * field, such as padding, are ignored.
     */
    fun parseTags(packet: ByteArray): Tags? = runCatching {
        val buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
        buffer.position(OPUS_TAGS.size)
        val vendorLength = buffer.int
        require(vendorLength >= 0 && vendorLength <= buffer.remaining())
        val vendor = ByteArray(vendorLength)
        buffer.get(vendor)
        val count = buffer.int
        // Each field takes at least its 4-byte length, so a larger count cannot be real. This also
        // bounds the list allocation.
        require(count >= 0 && count <= buffer.remaining() / 4)
        val fields = ArrayList<String>(count)
        repeat(count) {
            val length = buffer.int
            require(length >= 0 && length <= buffer.remaining())
            val field = ByteArray(length)
            buffer.get(field)
            fields.add(String(field, Charsets.UTF_8))
        }
        Tags(vendor, fields, packet.size)
    }.getOrNull()

    /**
     * The OpusHead and OpusTags pages, when the stream starts with both and the
     * tags packet fills its page alone, and every byte that was read.
     */
    fun readHeaders(input: InputStream): Pair<Headers?, ByteArray> {
        val kept = Kept(input)
        val head = OggPages.next(kept).page
        val tags = if (head != null) OggPages.next(kept).page else null
        val headers = if (
            head != null && tags != null &&
            head.startsWith(OPUS_HEAD) && (head.headerType and 2) != 0 &&
            tags.startsWith(OPUS_TAGS) && tags.headerType == 0 &&
            tags.segments > 0 &&
            (0 until tags.segments - 1).all { (tags.bytes[27 + it].toInt() and 0xff) == 255 } &&
            (tags.bytes[26 + tags.segments].toInt() and 0xff) < 255
        ) {
            Headers(head, tags)
        } else {
            null
        }
        return headers to kept.copy.toByteArray()
    }

    /** Sets or clears the keep flag in place, when the tags page keeps its size. */
    fun rewriteIn(descriptor: ParcelFileDescriptor, keep: Boolean): Boolean {
        val input = FileInputStream(descriptor.fileDescriptor).channel
        val output = FileOutputStream(descriptor.fileDescriptor).channel
        // Room for two Ogg pages of the largest size.
        val buffer = ByteBuffer.allocate(130614)
        var position = 0L
        while (buffer.hasRemaining()) {
            // Positional reads from offset 0, so the descriptor's own offset plays no part.
            val read = input.read(buffer, position)
            if (read <= 0) break
            position += read
        }
        val headers = readHeaders(ByteArrayInputStream(buffer.array(), 0, buffer.position())).first
        val edit = headers?.let { found ->
            val tag = found.tags
            val tags = parseTags(tag.bytes.copyOfRange(tag.bodyStart, tag.bytes.size)) ?: return@let null
            if (facts(tags.fields) == null) return@let null
            // Padding to the old packet size keeps the page the same size, so no later byte moves.
            val packet = tagsPacket(tags.vendor, withKept(tags.fields, keep), tags.size) ?: return@let null
            val page = pageFor(tag, packet)
            if (page.size == tag.bytes.size) found.head.bytes.size to page else null
        } ?: return false
        // The tags page starts right after the head page, so its offset is the head page's size.
        output.write(ByteBuffer.wrap(edit.second), edit.first.toLong())
        descriptor.fileDescriptor.sync()
        return true
    }

    /**
     * Copies [input] to [output] with the facts written into its tags. Returns
     * whether they were; if not, the stream is copied as it is.
     */
    fun splice(input: BufferedInputStream, output: BufferedOutputStream, facts: Facts): Boolean {
        val (headers, read) = readHeaders(input)
        val tags = headers?.let {
            parseTags(it.tags.bytes.copyOfRange(it.tags.bodyStart, it.tags.bytes.size))
        }
        val page = if (headers != null && tags != null) {
            val fields = buildList {
                add("JEMREC=1")
                if (facts.message) add("JEMREC_MESSAGE=1")
                facts.incoming?.let { add("JEMREC_DIRECTION=" + if (it) "in" else "out") }
                facts.caller?.trim()?.takeIf { it.isNotEmpty() }?.let {
                    // Shortened without splitting a surrogate pair.
                    add(
                        "JEMREC_CALLER=" + if (it.length > MAX_CALLER) {
                            // With MAX_CALLER 120, a high surrogate at index 119 would lose its
                            // pair, so only 119 chars are kept.
                            it.take(if (Character.isHighSurrogate(it[MAX_CALLER - 1])) MAX_CALLER - 1 else MAX_CALLER)
                        } else {
                            it
                        },
                    )
                }
                if (facts.kept) add("JEMREC_KEEP=1")
                facts.startedAt?.let { add("JEMREC_START=$it") }
                if (facts.part) add("JEMREC_PART=1")
                facts.callAt?.let { add("JEMREC_CALL=$it") }
            }
            // Sized for the keep flag either way, so that rewriteIn can toggle it in place.
            val sized = withKept(fields, true).map { it.toByteArray(Charsets.UTF_8) }
            tagsPacket(tags.vendor, fields, maxOf(512, needed(tags.vendor, sized)))
                ?.let { pageFor(headers.tags, it) }
        } else {
            null
        }
        if (page != null) {
            // page is non-null only when headers is.
            output.write(headers!!.head.bytes)
            output.write(page)
            // The audio pages follow, joined into fewer pages.
            OggPages.join(input, output)
            input.copyTo(output)
        } else {
            // Kept holds every byte readHeaders took, so nothing is lost when the tags are not
            // rewritten.
            output.write(read)
            input.copyTo(output)
        }
        return page != null
    }

    fun synced(descriptor: FileDescriptor) {
        // A failed sync is only logged, never thrown.
        runCatching { descriptor.sync() }.exceptionOrNull()?.let {
            Log.w("JemRec", "tags: a saved recording could not be synced: " + it.javaClass.simpleName)
        }
    }

    /** An OpusTags packet padded to [size] bytes, or null when it does not fit. */
    fun tagsPacket(vendor: ByteArray, fields: List<String>, size: Int): ByteArray? {
        val encoded = fields.map { it.toByteArray(Charsets.UTF_8) }
        if (needed(vendor, encoded) > size) return null
        val buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(OPUS_TAGS).putInt(vendor.size).put(vendor).putInt(encoded.size)
        for (field in encoded) {
            buffer.putInt(field.size).put(field)
        }
        // Unused bytes after the fields stay zero, as allocate leaves them.
        return buffer.array()
    }

    internal fun withKept(fields: List<String>, keep: Boolean): List<String> =
        fields.filterNot { it.substringBefore('=').equals("JEMREC_KEEP", ignoreCase = true) } +
            if (keep) listOf("JEMREC_KEEP=1") else emptyList()

    /** A new work file for a save; work files older than a day are cleared first. */
    fun workFile(context: Context): File {
        val dir = File(context.noBackupFilesDir, "saving")
        dir.mkdirs()
        dir.listFiles()
            ?.filter { System.currentTimeMillis() - it.lastModified() > 86_400_000L }
            ?.forEach { it.delete() }
        return File.createTempFile("rec", ".ogg", dir)
    }
}
