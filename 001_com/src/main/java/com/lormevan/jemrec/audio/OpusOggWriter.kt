package com.lormevan.jemrec.audio

import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Writes the daemon's Opus packets into [descriptor] as an Ogg Opus stream: the OpusHead the daemon
 * sent as its config packet on the first page, an OpusTags page, then the audio, forty packets
 * to a page, each page carrying the granule position after its last packet. [close] writes the last
 * page with the end-of-stream flag.
 */
class OpusOggWriter(descriptor: FileDescriptor, head: ByteArray) : AutoCloseable {
    private val out: OutputStream = FileOutputStream(descriptor).buffered()
    private val serial = (System.nanoTime() xor 0x4a52L).toInt()
    private var sequence = 0
    private var granule = 0L
    private val pending = ArrayList<ByteArray>()

    /** Audio packets written so far. */
    var packets = 0L

    init {
        page(listOf(head), 0L, 2)
        // An OpusTags packet with no vendor and no fields; RecordingTags fills it in.
        val tags = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .put("OpusTags".toByteArray(Charsets.US_ASCII)).putInt(0).putInt(0).array()
        page(listOf(tags), 0L, 0)
    }

    /** One Opus packet of audio. */
    fun write(packet: ByteArray) {
        pending += packet
        granule += samples(packet)
        packets++
        if (pending.size >= 40) page(pending.toList(), granule, 0).also { pending.clear() }
    }

    override fun close() {
        page(pending.toList(), granule, 4)
        pending.clear()
        out.flush()
    }

    private fun page(packets: List<ByteArray>, granule: Long, flags: Int) {
        val lacing = ArrayList<Int>()
        for (p in packets) {
            var left = p.size
            while (left >= 255) { lacing += 255; left -= 255 }
            lacing += left
        }
        val body = packets.sumOf { it.size }
        val page = ByteBuffer.allocate(27 + lacing.size + body).order(ByteOrder.LITTLE_ENDIAN)
        page.put("OggS".toByteArray(Charsets.US_ASCII)).put(0).put(flags.toByte())
            .putLong(granule).putInt(serial).putInt(sequence++).putInt(0).put(lacing.size.toByte())
        lacing.forEach { page.put(it.toByte()) }
        packets.forEach { page.put(it) }
        val bytes = page.array()
        OggPages.sealed(bytes)
        out.write(bytes)
    }

    /** 48 kHz samples in [packet], from its TOC byte (and frame count byte for code 3). */
    private fun samples(packet: ByteArray): Int {
        if (packet.isEmpty()) return 0
        val toc = packet[0].toInt() and 0xff
        val frames = when (toc and 3) {
            0 -> 1
            1, 2 -> 2
            else -> if (packet.size > 1) packet[1].toInt() and 0x3f else 0
        }
        val config = toc shr 3
        val units = when {
            config < 12 -> intArrayOf(4, 8, 16, 24)[config and 3]
            config < 16 -> intArrayOf(4, 8)[config and 1]
            else -> intArrayOf(1, 2, 4, 8)[config and 3]
        }
        return units * 120 * frames
    }
}
