/*
 * Transcodes an audio track into an AAC M4A file by sending extractor samples through a decoder,
 * optionally folding stereo PCM to mono, then feeding that PCM to an AAC encoder whose output goes
 * into an MPEG-4 muxer. Each pass of the main loop in convertToM4a tops up decoder input, moves
 * one decoded chunk into the encoder, then drains encoder output. feedEncoderPcm and drainEncoder
 * update the loop's muxer track, muxer-started and output-done variables through getter and setter
 * lambdas, so the loop sees their changes. Samples reach the muxer only after the encoder reports
 * its output format and the muxer is started.
 */
package com.lormevan.jemrec.ui

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.util.Log
import java.io.File
import java.nio.ByteOrder
import java.nio.ShortBuffer

/**
 * Transcodes the audio track located at [uri] into an AAC-in-M4A file at [dest], using Android's
 * own MediaExtractor+MediaCodec+MediaMuxer pipeline. Downmixes stereo to mono when [downmixToMono].
 * Stops early once [shouldStop] returns true. Returns false (and deletes [dest]) on failure or when
 * the encoder didn't reach end of stream.
 */
internal val convertToM4a: (
    context: Context,
    uri: Uri,
    dest: File,
    downmixToMono: Boolean,
    shouldStop: () -> Boolean
) -> Boolean = convertToM4a@{
        context, uri, dest, downmixToMono, shouldStop ->
    dest.parentFile?.mkdirs()
    val extractor = MediaExtractor()
    // These start as null so that both the normal exit and the catch block stop and release only
    // what was actually created.
    var decoder: MediaCodec? = null
    var encoder: MediaCodec? = null
    var muxer: MediaMuxer? = null
    try {
        extractor.setDataSource(context, uri, null)
        // Picks the first track whose MIME type begins with audio/. With none, it releases the
        // extractor, deletes dest and returns false.
        val trackIndex = (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
        } ?: run {
            Log.w("JemRec", "transcode: no audio track in $uri")
            extractor.release()
            dest.delete()
            return@convertToM4a false
        }
        extractor.selectTrack(trackIndex)
        val inputFormat = extractor.getTrackFormat(trackIndex)
        val sampleRate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        val channels = inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)

        decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME)!!).apply {
            configure(inputFormat, null, null, 0)
            start()
        }

        // The output keeps the source sample rate and channel count, so a downmixed stereo source
        // is still encoded as two channels, each carrying the same samples.
        val outFormat = MediaFormat.createAudioFormat(
            MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels
        ).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
        }
        // Held before it is configured, so that an encoder refusing the format is still released.
        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        encoder.apply {
            configure(outFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            start()
        }
        muxer = MediaMuxer(dest.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

        // muxTrack stays -1 until the encoder's format change adds a track; encoderEosQueued stops
        // pulling decoder output once end of stream has been handed to the encoder.
        var muxTrack = -1
        var muxStarted = false
        var inputDone = false
        var outputDone = false
        var encoderEosQueued = false
        val encoderInfo = MediaCodec.BufferInfo()
        val bufferInfo = MediaCodec.BufferInfo()
        // Reused across chunks and grown only when a decoded buffer holds more shorts than it can,
        // e.g. a 4096-byte buffer needs 2048.
        var decodedScratch = ShortArray(0)

        // shouldStop is checked once per pass; stopping leaves outputDone false, so dest is
        // deleted and false is returned.
        while (!outputDone && !shouldStop()) {
            if (!inputDone) {
                // Top up the decoder.
                val idx = decoder.dequeueInputBuffer(10_000)
                if (idx >= 0) {
                    val inBuf = decoder.getInputBuffer(idx)!!
                    val size = extractor.readSampleData(inBuf, 0)
                    // A negative size means the track is exhausted, which becomes an empty
                    // end-of-stream buffer for the decoder.
                    if (size < 0) {
                        decoder.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputDone = true
                    } else {
                        decoder.queueInputBuffer(idx, 0, size, extractor.sampleTime, 0)
                        extractor.advance()
                    }
                }
            }
            if (!encoderEosQueued) {
                // Pull one decoded PCM chunk (if any) and push it into the encoder.
                val outIdx = decoder.dequeueOutputBuffer(bufferInfo, 10_000)
                if (outIdx >= 0) {
                    val eos = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                    val shorts = if (bufferInfo.size > 0) {
                        val outBuf = decoder.getOutputBuffer(outIdx)!!
                        val offset = bufferInfo.offset
                        val count = bufferInfo.size / 2 // 16-bit PCM -> short count
                        if (decodedScratch.size < count) decodedScratch = ShortArray(count)
                        // Limits reading to the valid byte range of this chunk, in native byte
                        // order.
                        outBuf.position(offset).limit(offset + bufferInfo.size)
                        outBuf.order(java.nio.ByteOrder.nativeOrder()).asShortBuffer().get(decodedScratch, 0, count)
                        ShortBuffer.wrap(decodedScratch, 0, count)
                    } else null
                    // The PCM was copied into decodedScratch first because the buffer belongs to
                    // the decoder again once released.
                    decoder.releaseOutputBuffer(outIdx, false)
                    if (shorts != null) {
                        // Each interleaved L,R pair becomes (L+R)·0.7071 on both channels, clamped
                        // to the short range: L=R=20000 gives 28284, while L=R=30000 gives 42426
                        // and clamps to 32767. end = limit - 1 keeps i + 1 in range, so an odd
                        // trailing short is left unchanged.
                        val finalShorts = if (downmixToMono && channels == 2) {
                            var i = shorts.position()
                            val end = shorts.limit() - 1
                            while (i < end) {
                                val l = shorts.get(i)
                                val r = shorts.get(i + 1)
                                val mono = (((l + r) * 0.70710677f)
                                        .coerceIn(Short.MIN_VALUE.toFloat(), Short.MAX_VALUE.toFloat()))
                                    .toInt().toShort()
                                shorts.put(i, mono)
                                shorts.put(i + 1, mono)
                                i += 2
                            }
                            shorts
                        } else shorts
                        // finalShorts wraps decodedScratch from index 0, so array() is the scratch
                        // array and remaining() is count.
                        feedEncoderPcm(
                            encoder, channels, encoderInfo,
                            { muxTrack }, { muxTrack = it },
                            muxerStarted = { muxStarted }, muxerStartedSet = { muxStarted = it },
                            muxerHolder = muxer, outputDoneSet = { outputDone = it },
                            pcmShorts = finalShorts.array(), sampleCount = finalShorts.remaining(),
                            presentationTimeUs = bufferInfo.presentationTimeUs, sampleRate = sampleRate
                        )
                    }
                    // Retries until an encoder input buffer frees up, draining output between
                    // tries so the encoder can make room; the end-of-stream buffer reuses the last
                    // decoded chunk's timestamp.
                    if (eos) {
                        // Tell the encoder there's nothing more coming, draining encoded output while waiting.
                        val pts = bufferInfo.presentationTimeUs
                        while (true) {
                            val ii = encoder.dequeueInputBuffer(10_000)
                            if (ii >= 0) {
                                encoder.queueInputBuffer(ii, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                encoderEosQueued = true
                                break
                            } else {
                                drainEncoder(
                                    encoder, encoderInfo, { muxTrack }, { muxTrack = it },
                                    { muxStarted }, { muxStarted = it }, muxer, { outputDone = it }
                                )
                            }
                        }
                    }
                }
            }
            // Runs every pass to move finished encoder output into the muxer; this is where
            // outputDone normally becomes true.
            drainEncoder(
                encoder, encoderInfo, { muxTrack }, { muxTrack = it },
                { muxStarted }, { muxStarted = it }, muxer, { outputDone = it }
            )
        }

        // Success means drainEncoder saw the encoder's end of stream. Each release step runs in
        // its own runCatching, so one failing stop does not skip the rest.
        val ok = outputDone
        runCatching { extractor.release() }
        runCatching { decoder?.stop() }; runCatching { decoder?.release() }
        runCatching { encoder?.stop() }; runCatching { encoder?.release() }
        runCatching { muxer?.stop() }; runCatching { muxer?.release() }
        if (!ok) runCatching { dest.delete() }
        ok
    } catch (t: Throwable) {
        Log.w("JemRec", "transcode to m4a failed", t)
        runCatching { extractor.release() }
        runCatching { decoder?.stop() }; runCatching { decoder?.release() }
        runCatching { encoder?.stop() }; runCatching { encoder?.release() }
        runCatching { muxer?.stop() }; runCatching { muxer?.release() }
        runCatching { dest.delete() }
        false
    }
}

/**
 * Queues [sampleCount] interleaved 16-bit samples from [pcmShorts] into the AAC [encoder], in as
 * many input buffers as needed, draining encoded output whenever no input buffer is free.
 */
private fun feedEncoderPcm(
    encoder: MediaCodec,
    channels: Int,
    bufferInfo: MediaCodec.BufferInfo,
    getMuxTrack: () -> Int,
    setMuxTrack: (Int) -> Unit,
    muxerStarted: () -> Boolean,
    muxerStartedSet: (Boolean) -> Unit,
    muxerHolder: MediaMuxer?,
    outputDoneSet: (Boolean) -> Unit,
    pcmShorts: ShortArray,
    sampleCount: Int,
    presentationTimeUs: Long,
    sampleRate: Int,
) {
    // offset counts shorts, not frames or bytes.
    var offset = 0
    while (offset < sampleCount) {
        // With no free input buffer, draining output frees encoder capacity before retrying; the
        // loop ends only once every sample is queued.
        val idx = encoder.dequeueInputBuffer(10_000)
        if (idx < 0) {
            drainEncoder(
                encoder, bufferInfo, getMuxTrack, setMuxTrack,
                muxerStarted, muxerStartedSet, muxerHolder, outputDoneSet
            )
            continue
        }
        val inBuf = encoder.getInputBuffer(idx)!!
        inBuf.clear()
        // Each chunk is capped at what the buffer holds, at two bytes per short.
        val count = minOf(sampleCount - offset, inBuf.capacity() / 2)
        inBuf.order(ByteOrder.nativeOrder()).asShortBuffer().put(pcmShorts, offset, count)
        // Timestamp of the first frame in this chunk.
        val ptsUs = presentationTimeUs + (offset / channels) * 1_000_000L / sampleRate
        encoder.queueInputBuffer(idx, 0, count * 2, ptsUs, 0)
        offset += count
    }
}

/**
 * Drains every currently-available encoded chunk from the AAC [encoder] into [muxer]. Muxer track,
 * muxer-started and output-done state go through the passed getter/setter hooks.
 */
private fun drainEncoder(
    encoder: MediaCodec,
    bufferInfo: MediaCodec.BufferInfo,
    getMuxTrack: () -> Int,
    setMuxTrack: (Int) -> Unit,
    muxerStarted: () -> Boolean,
    setMuxerStarted: (Boolean) -> Unit,
    muxer: MediaMuxer?,
    setOutputDone: (Boolean) -> Unit,
) {
    while (true) {
        // A zero timeout takes only output that is already available and returns once the encoder
        // reports none.
        val idx = encoder.dequeueOutputBuffer(bufferInfo, 0)
        when {
            idx == MediaCodec.INFO_TRY_AGAIN_LATER -> return
            // The format change adds the muxer's single track and starts the muxer, which must
            // happen before writeSampleData is called. Other negative codes match no branch and
            // the loop just asks again.
            idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                setMuxTrack(muxer!!.addTrack(encoder.outputFormat))
                muxer.start()
                setMuxerStarted(true)
            }
            // Buffers arriving before the muxer starts are released unwritten, and codec-config
            // buffers are skipped by zeroing their size.
            idx >= 0 -> {
                if (muxerStarted()) {
                    if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        bufferInfo.size = 0
                    }
                    if (bufferInfo.size > 0) {
                        val encodedData = encoder.getOutputBuffer(idx)!!
                        encodedData.position(bufferInfo.offset)
                        encodedData.limit(bufferInfo.offset + bufferInfo.size)
                        muxer!!.writeSampleData(getMuxTrack(), encodedData, bufferInfo)
                    }
                }
                encoder.releaseOutputBuffer(idx, false)
                // End of stream on encoder output sets outputDone through the hook, which ends the
                // loop in convertToM4a.
                if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    setOutputDone(true)
                    return
                }
            }
        }
    }
}
