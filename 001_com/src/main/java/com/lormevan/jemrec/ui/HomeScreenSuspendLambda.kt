/*
 * Holds two home-screen helpers: one adds rows to the visible list when scrolling nears the end,
 * and the other re-encodes a recording's first audio track as AAC in an MPEG-4 file for sharing.
 * Transcoding moves data in one loop from extractor to decoder to encoder to muxer. drainEncoder
 * empties encoder output into the muxer and returns the muxer track, started flag and end flag,
 * which toM4a stores again after each call because they are passed by value. The loop ends once
 * encoder end-of-stream reaches the muxer or the scope is cancelled, and any unfinished run
 * deletes its output file.
 */
package com.lormevan.jemrec.ui

import android.app.Application
import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.State
import com.lormevan.jemrec.recordings.Recording
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.update

// Shows 20 more rows once the list is scrolled near its end and more items are available.
internal fun loadMoreOnNearEnd(
    filtered: List<*>,
    state: UiState,
    vm: MainViewModel,
    nearEnd: State<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    if (nearEnd.value && filtered.size > state.visibleCount) {
        // update reads the current state atomically and builds on it rather than on the snapshot
        // passed in, so a count of 40 becomes 60.
        vm._state.update { it.copy(visibleCount = it.visibleCount + 20) }
    }
}

/**
 * Returns true only if the encoder's end-of-stream buffer was reached in drainEncoder; on false
 * the destination file has been deleted.
 */
private fun Context.toM4a(scope: CoroutineScope, src: Uri, dst: File): Boolean {
    dst.parentFile?.mkdirs()
    var extractor: MediaExtractor? = null
    var decoder: MediaCodec? = null
    var encoder: MediaCodec? = null
    var muxer: MediaMuxer? = null
    var ok = false
    try {
        // Takes a Context so content Uris can be opened as well as file Uris.
        extractor = MediaExtractor().apply { setDataSource(this@toM4a, src, null) }
        var track = -1
        // Only the first track whose MIME type begins with "audio/" is used, and any other tracks
        // are ignored.
        for (i in 0 until extractor.trackCount) {
            val f = extractor.getTrackFormat(i)
            if (f.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
                track = i; break
            }
        }
        // The finally block still runs on this early return, so dst is deleted because ok is
        // false.
        if (track < 0) {
            Log.w("JemRec", "transcode: no audio track in $src"); return false
        }
        extractor.selectTrack(track)
        val inFmt = extractor.getTrackFormat(track)
        // getInteger throws if the format lacks these keys, and the catch below turns that into a
        // false result.
        val rate = inFmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        val ch = inFmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)

        decoder = MediaCodec.createDecoderByType(inFmt.getString(MediaFormat.KEY_MIME)!!)
        decoder.configure(inFmt, null, null, 0)
        decoder.start()

        // The encoder keeps the source's rate and channel count, and the timestamp arithmetic
        // below relies on these same values.
        val outFmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, ch).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
        }
        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        encoder.configure(outFmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        encoder.start()

        // The muxer cannot be started yet because the AAC track format only becomes known when the
        // encoder reports it.
        muxer = MediaMuxer(dst.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        var muxTrack = -1
        var muxStarted = false
        // Set by drainEncoder once the encoder emits end-of-stream; it ends the loop and becomes
        // the result.
        var add = false
        // outEos marks that the extractor's input has run out, and encEos marks that end-of-stream
        // has been queued to the encoder.
        var outEos = false
        var encEos = false
        val info = MediaCodec.BufferInfo()
        val encInfo = MediaCodec.BufferInfo()

        // Checking isActive each pass lets coroutine cancellation stop the work, which leaves add
        // false so the partial file is deleted.
        while (!add && scope.isActive) {
            if (!outEos) {
                // The 10_000 timeout is in microseconds, so each wait lasts at most 10 ms.
                val ii = decoder.dequeueInputBuffer(10_000)
                if (ii >= 0) {
                    val buf = decoder.getInputBuffer(ii)!!
                    val n = extractor.readSampleData(buf, 0)
                    // readSampleData returns a negative count past the last sample, and an empty
                    // buffer flagged end-of-stream then tells the decoder that input is done.
                    if (n < 0) {
                        decoder.queueInputBuffer(
                            ii,
                            0,
                            0,
                            0,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM
                        ); outEos = true
                    } else {
                        decoder.queueInputBuffer(ii, 0, n, extractor.sampleTime, 0); extractor.advance()
                    }
                }
            }
            if (!encEos) {
                val oi = decoder.dequeueOutputBuffer(info, 10_000)
                if (oi >= 0) {
                    if (info.size > 0) {
                        val out = decoder.getOutputBuffer(oi)!!
                        // Restricts the buffer to the valid bytes the decoder reported.
                        out.position(info.offset); out.limit(info.offset + info.size)
                        val total = info.size
                        val basePts = info.presentationTimeUs
                        var off = 0
                        // Feed the decoded PCM to the encoder in pieces that fit its input buffers
                        while (off < total) {
                            val ei = encoder.dequeueInputBuffer(10_000)
                            if (ei >= 0) {
                                val eb = encoder.getInputBuffer(ei)!!
                                eb.clear()
                                val n = minOf(total - off, eb.remaining())
                                val lim = out.limit()
                                // Shrinking the limit temporarily makes put copy exactly n bytes
                                // and advance out's position, and restoring the limit afterwards
                                // keeps the rest available.
                                out.limit(out.position() + n)
                                eb.put(out)
                                out.limit(lim)
                                // 16-bit PCM: byte offset converted to a timestamp offset
                                val bytesPerSec = rate.toLong() * ch * 2
                                encoder.queueInputBuffer(
                                    ei, 0, n,
                                    basePts + off * 1_000_000L / bytesPerSec, 0
                                )
                                off += n
                            } else {
                                // With no free encoder input, draining its output lets it release
                                // buffers so the copy loop can continue.
                                drainEncoder(encoder, encInfo, muxTrack, muxer, muxStarted, add)
                                    .let { (t, s, d) -> muxTrack = t; muxStarted = s; add = d }
                            }
                        }
                    }
                    // Released only after every byte has been copied, because the data is read
                    // straight from this buffer.
                    decoder.releaseOutputBuffer(oi, false)
                    // The decoder's end-of-stream is passed on to the encoder, retrying and
                    // draining until an input buffer frees up.
                    if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        var sent = false
                        while (!sent) {
                            val ei = encoder.dequeueInputBuffer(10_000)
                            if (ei >= 0) {
                                encoder.queueInputBuffer(
                                    ei, 0, 0, info.presentationTimeUs,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM
                                ); sent = true
                                encEos = true
                            } else {
                                drainEncoder(encoder, encInfo, muxTrack, muxer, muxStarted, add)
                                    .let { (t, s, d) -> muxTrack = t; muxStarted = s; add = d }
                            }
                        }
                    }
                }
            }
            // Drains every pass without blocking, since drainEncoder returns as soon as no output
            // is ready.
            drainEncoder(encoder, encInfo, muxTrack, muxer, muxStarted, add)
                .let { (t, s, d) -> muxTrack = t; muxStarted = s; add = d }
        }
        ok = add
    } catch (t: Throwable) {
        Log.w("JemRec", "transcode to m4a failed", t)
        ok = false
    } finally {
        // Each cleanup step is wrapped separately, so one failing call, such as stopping a muxer
        // that never started, cannot skip the rest.
        runCatching { extractor?.release() }
        runCatching { decoder?.stop() }; runCatching { decoder?.release() }
        runCatching { encoder?.stop() }; runCatching { encoder?.release() }
        runCatching { muxer?.stop() }; runCatching { muxer?.release() }
        if (!ok) runCatching { dst.delete() }
    }
    return ok
}

private fun drainEncoder(
    encoder: MediaCodec, info: MediaCodec.BufferInfo,
    muxTrack: Int, muxer: MediaMuxer, muxStarted: Boolean, ended: Boolean,
): Triple<Int, Boolean, Boolean> {
    var track = muxTrack; var started = muxStarted; var done = ended
    while (!done) {
        // A zero timeout makes this poll rather than wait.
        val idx = encoder.dequeueOutputBuffer(info, 0)
        when {
            idx == MediaCodec.INFO_TRY_AGAIN_LATER -> return Triple(track, started, done)
            idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                // The format change arrives before any encoded data, and only then can the track
                // be added and the muxer started.
                track = muxer.addTrack(encoder.outputFormat); muxer.start(); started = true
            }
            idx >= 0 -> {
                // `and` binds tighter than `!=` here, so this tests the codec-config bit, and
                // config buffers are not written as samples.
                val cfg = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                // Data that arrives before the muxer has started is released without being
                // written.
                if (!cfg && info.size > 0 && started) muxer.writeSampleData(
                    track, encoder.getOutputBuffer(
                        idx
                    )!!, info
                )
                encoder.releaseOutputBuffer(idx, false)
                // End-of-stream stops the loop and is reported through the third value.
                if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) done = true
            }
        }
    }
    return Triple(track, started, done)
}

// Transcodes the recording to an .m4a copy in the "shares" folder; null when that fails.
internal fun prepareM4aShare(app: Application, rec: Recording): suspend CoroutineScope.() -> File? = {
    val dir = File(app.getExternalFilesDir(null), "shares").apply { mkdirs() }
    // Drop shared copies older than six hours
    val cutoff = System.currentTimeMillis() - 6 * 3_600_000L
    dir.listFiles()?.forEach { if (it.lastModified() < cutoff) it.delete() }
    val out = File(dir, rec.name.substringBeforeLast(".") + ".m4a")
    if (app.toM4a(this, rec.uri, out)) out else null
}
