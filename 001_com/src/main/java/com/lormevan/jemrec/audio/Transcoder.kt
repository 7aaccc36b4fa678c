/*
 * Pushes interleaved 16-bit PCM through a MediaCodec encoder and writes the encoded output to a
 * MediaMuxer. feedEncoderPcm copies PCM into encoder input buffers and calls drainEncoder whenever
 * no input buffer is free. drainEncoder moves any ready output into the muxer. Both methods share
 * caller-owned Ref holders: the track index, the muxer-started flag, a reusable direct copy buffer
 * and the end-of-stream flag, so this state persists across calls. The muxer is started only on
 * the format-changed event, and samples are written only after that.
 */
package com.lormevan.jemrec.audio

import android.media.MediaCodec
import android.media.MediaMuxer
import java.nio.ByteOrder
import kotlin.jvm.internal.Ref

/**
 * PCM → AAC/M4A encoding helpers ([MediaCodec] + [MediaMuxer]).
 */
object Transcoder {

    /** Drains available encoder output into [muxer], starting it on the codec's format-changed event. */
    @JvmStatic
    @JvmName("toM4a\$drainEncoder")
    fun drainEncoder(
        codec: MediaCodec, info: MediaCodec.BufferInfo,
        trackIndex: Ref.IntRef, muxer: MediaMuxer, muxerStarted: Ref.BooleanRef,
        outBuffer: Ref.ObjectRef<java.nio.ByteBuffer>, outputDone: Ref.BooleanRef,
    ) {
        // Dequeues with a zero timeout, so the loop returns as soon as the codec has no output
        // ready, or right after the end-of-stream buffer.
        loop@ while (true) {
            when (val outIdx = codec.dequeueOutputBuffer(info, 0L)) {
                MediaCodec.INFO_TRY_AGAIN_LATER -> break@loop

                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    trackIndex.element = muxer.addTrack(codec.outputFormat)
                    muxer.start()
                    muxerStarted.element = true
                }

                else -> if (outIdx >= 0) {
                    if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // CSD already carried in the track's media format — don't write it as a sample
                        info.size = 0
                    }
                    // Output that arrives before the muxer has started is released without being
                    // written.
                    val writeSample = info.size > 0 && muxerStarted.element
                    if (writeSample) {
                        // The copy buffer only ever grows and is reused across calls.
                        if (outBuffer.element.capacity() < info.size) {
                            outBuffer.element = java.nio.ByteBuffer.allocateDirect(info.size)
                        }
                        val src = codec.getOutputBuffer(outIdx)!!
                        src.position(info.offset)
                        src.limit(info.offset + info.size)
                        outBuffer.element.clear()
                        outBuffer.element.put(src)
                        outBuffer.element.flip()
                    }
                    val eos = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                    // The buffer is released before the sample is written, which is why the data
                    // was first copied into outBuffer.
                    codec.releaseOutputBuffer(outIdx, false)
                    if (writeSample) {
                        // The offset is reset to 0 because the copied data starts at the beginning
                        // of outBuffer.
                        info.set(0, info.size, info.presentationTimeUs, info.flags)
                        muxer.writeSampleData(trackIndex.element, outBuffer.element, info)
                    }
                    if (eos) {
                        outputDone.element = true
                        break@loop
                    }
                }
            }
        }
    }

    /**
     * Feeds interleaved 16-bit PCM ([pcm] holds [sampleCount] samples = whole frames) to the
     * encoder, draining as it goes. Loops, partially filling encoder buffers, so no frames are
     * dropped. [basePtsUs] is the presentation time of the start of this batch.
     */
    @JvmStatic
    @JvmName("toM4a\$feedEncoderPcm")
    fun feedEncoderPcm(
        codec: MediaCodec, channelCount: Int,
        info: MediaCodec.BufferInfo, trackIndex: Ref.IntRef, muxer: MediaMuxer, muxerStarted: Ref.BooleanRef,
        outBuffer: Ref.ObjectRef<java.nio.ByteBuffer>, outputDone: Ref.BooleanRef,
        sampleRateHz: Int, pcm: ShortArray, sampleCount: Int, basePtsUs: Long,
    ) {
        var written = 0
        while (written < sampleCount) {
            val idx = codec.dequeueInputBuffer(10_000L)
            // If no input buffer frees up within 10 ms, pending output is drained so the codec can
            // accept more input, and the loop retries.
            if (idx < 0) {
                drainEncoder(codec, info, trackIndex, muxer, muxerStarted, outBuffer, outputDone)
                continue
            }
            val inBuf = codec.getInputBuffer(idx)!!
            inBuf.clear()
            // Don't assume the encoder buffer fits the whole pack; split across buffers. Keep each
            // chunk sample-count-aligned to the channel count so no frame is ever split across two buffers.
            val maxSamples = inBuf.remaining() / 2 // 2 bytes per PCM16 sample
            check(maxSamples > 0) { "an encoder buffer of ${inBuf.remaining()} bytes" }
            // Example: stereo with a 4095-byte buffer gives maxSamples 2047 and aligned 2046, so
            // the chunk holds whole frames. If not even one frame fits, it falls back to
            // maxSamples.
            val aligned = (maxSamples / channelCount) * channelCount
            val n = minOf(sampleCount - written, if (aligned > 0) aligned else maxSamples)
            inBuf.order(ByteOrder.nativeOrder()).asShortBuffer().put(pcm, written, n)
            // The offset comes from the samples already queued. For example, 96000 samples at
            // 48000 Hz stereo add 1,000,000 µs to basePtsUs.
            val chunkPtsUs = (written.toLong() * 1_000_000L) / (sampleRateHz.toLong() * channelCount)
            codec.queueInputBuffer(idx, 0, n * 2, basePtsUs + chunkPtsUs, 0)
            written += n
        }
    }
}
