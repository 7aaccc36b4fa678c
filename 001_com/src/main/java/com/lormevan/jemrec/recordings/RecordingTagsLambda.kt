/*
 * The positioned read and write over one descriptor's channels that OggPages.mend takes, when
 * RecordingSaver.Open mends the muxer's pages in place.
 */
package com.lormevan.jemrec.recordings

import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/** Reads up to len bytes at pos into buf at off; -1 at the end. */
class RecordingTagsLambda0(private val channel: FileChannel, private val id: Int) : (Long, ByteArray, Int, Int) -> Int {
    override fun invoke(pos: Long, buf: ByteArray, off: Int, len: Int): Int =
        channel.read(ByteBuffer.wrap(buf, off, len), pos)
}

/** Writes bytes at pos. */
class RecordingTagsLambda1(private val channel: FileChannel, private val id: Int) : (Long, ByteArray) -> Unit {
    override fun invoke(pos: Long, bytes: ByteArray) {
        val buffer = ByteBuffer.wrap(bytes)
        var at = pos
        while (buffer.hasRemaining()) at += channel.write(buffer, at)
    }
}
