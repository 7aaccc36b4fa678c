/*
 * Helpers called from the UI: they replace the answering greeting file, reload answering state,
 * load an image, launch a pending delete consent, focus the search field, read playback levels,
 * and make a shareable .m4a copy of a recording. The copy is made by a transcode in toM4a.
 * Extractor samples go to a MediaCodec decoder, its PCM goes through feedEncoderPcm into an AAC
 * encoder, and drainEncoder moves the encoder's output into an MPEG-4 muxer. The loop stops at the
 * encoder's end-of-stream or when the calling coroutine stops being active. Every path then
 * releases the codecs, and any run that does not finish deletes the output file.
 */
package com.lormevan.jemrec.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import com.lormevan.jemrec.answering.Greeting
import com.lormevan.jemrec.calls.AfterCall
import com.lormevan.jemrec.recorder.DaemonClient
import com.lormevan.jemrec.recordings.Recording
import com.lormevan.jemrec.recordings.SavePlan
import com.lormevan.jemrec.recordings.Waveforms
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

// Writes the take next to the greeting file, then renames it over it.
fun replaceGreeting(controller: AnswerController, usable: Greeting.Take.Usable): Result<Unit> = runCatching {
    // Any exception, including the IllegalStateException thrown below, comes back as a failed
    // Result instead of propagating.
    val app = controller.app
    val file = File(app.filesDir, "greeting.pcm.new")
    file.writeBytes(usable.pcm)
    // renameTo reports failure by returning false rather than throwing, so that false is turned
    // into an exception to reach the Result.
    if (!file.renameTo(Greeting.file(app))) throw IllegalStateException("could not keep the greeting")
}

fun reloadAnswering(model: MainViewModel, lifecycle: LifecycleRegistry, pending: State<*>) {
    val answer = model.answer
    // Any non-null pending value skips both the reload and readTakeEnding.
    if (pending.value == null) {
        answer.reload()
        // readTakeEnding runs only while the lifecycle is STARTED or RESUMED.
        if (lifecycle.currentState >= Lifecycle.State.STARTED) answer.readTakeEnding()
    }
}

fun loadImage(context: Context, uri: Uri): ImageBitmap? = runCatching {
    // Returns null when the resolver gives no stream, when decodeStream cannot decode the data, or
    // when opening throws. use closes the stream in each case.
    context.contentResolver.openInputStream(uri)?.use { stream ->
        BitmapFactory.decodeStream(stream)?.asImageBitmap()
    }
}.getOrNull()

// Shows the system's delete consent once, then forgets it.
fun consumeDeleteConsent(
    ui: State<UiState>,
    launcher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    model: MainViewModel,
) {
    val deleteConsent = ui.value.deleteConsent ?: return
    launcher.launch(IntentSenderRequest.Builder(deleteConsent).build())
    // Clearing deleteConsent right after launching means a later call finds null and does not show
    // the dialog again.
    model.trash.state.update { it.copy(deleteConsent = null) }
}

fun focusSearch(narrowing: ListNarrowing, requester: FocusRequester) {
    if (narrowing.searchOpen) {
        // requestFocus throws while the requester isn't attached.
        runCatching { requester.requestFocus() }
    }
}

/**
 * Decoding stops as soon as this scope is no longer active, because ScopeActiveCheck reports
 * scope.isActive.
 */
fun CoroutineScope.playbackLevels(playback: Playback, recording: Recording) =
    Waveforms.levels(playback.app, recording.name, recording.uri, ScopeActiveCheck(this))

// Copies [recording] as an .m4a into the app's "shares" folder; null if that fails.
fun CoroutineScope.shareCopy(sharing: Sharing, recording: Recording): File? {
    // getExternalFilesDir returns null when shared storage isn't available. In that case nothing
    // is created.
    val dir = sharing.app.getExternalFilesDir(null)?.let { File(it, "shares") } ?: return null
    dir.mkdirs()
    SavePlan.sweep(dir)
    // "call 1.wav" becomes "call 1.m4a"; a name with no dot is kept whole, so "memo" becomes
    // "memo.m4a".
    val out = File(dir, recording.name.substringBeforeLast(".") + ".m4a")
    return if (toM4a(sharing.app, recording.uri, out)) out else null
}

// Decodes the first audio track of [uri] and encodes it as AAC into [out].
// A failed or cancelled transcode leaves no file behind.
private fun CoroutineScope.toM4a(context: Context, uri: Uri, out: File): Boolean {
    // The mono mixdown is on unless the preference was explicitly set to false.
    val bothEars = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).getBoolean("both_ears", true)
    out.parentFile?.mkdirs()
    val extractor = MediaExtractor()
    var decoder: MediaCodec? = null
    var encoder: MediaCodec? = null
    var muxer: MediaMuxer? = null
    try {
        extractor.setDataSource(context, uri, null)
        // When no track has an audio MIME type, track is null and the function ends at the
        // no-audio log below.
        val track = (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
        }
        if (track != null) {
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            val sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val dec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!).apply {
                configure(format, null, null, 0)
                start()
            }
            decoder = dec
            // The output keeps the source's sample rate and channel count.
            val encFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
            }
            // Held before it is configured, so that an encoder refusing the format is still released.
            val enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            encoder = enc
            enc.apply {
                configure(encFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                start()
            }
            val mux = MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            muxer = mux

            // Until the encoder reports its output format, muxTrack is -1 and muxing is false. Any
            // sample arriving before then is dropped by the check in drainEncoder.
            var muxTrack = -1
            var muxing = false
            var done = false
            val encInfo = MediaCodec.BufferInfo()
            // These are bytes per 16-bit frame: 2 for mono, 4 for stereo.
            val frameBytes = channels * 2

            // Moves whatever the encoder has ready into the muxer; sets [done] at end of stream.
            fun drainEncoder() {
                while (true) {
                    // A timeout of 0 never blocks. Any negative index other than a format change
                    // ends this drain.
                    val index = enc.dequeueOutputBuffer(encInfo, 0L)
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The muxer must have its track added and be started before the first
                        // writeSampleData. This is the only place start is called.
                        muxTrack = mux.addTrack(enc.outputFormat)
                        mux.start()
                        muxing = true
                    } else if (index < 0) {
                        return
                    } else {
                        val data = enc.getOutputBuffer(index)!!
                        // Codec-config buffers get size zero, so they are released without being
                        // written as samples.
                        if (encInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) encInfo.size = 0
                        if (encInfo.size > 0 && muxing) {
                            data.position(encInfo.offset)
                            data.limit(encInfo.offset + encInfo.size)
                            mux.writeSampleData(muxTrack, data, encInfo)
                        }
                        enc.releaseOutputBuffer(index, false)
                        // Only this sets done, which ends the main loop and makes the transcode
                        // count as a success.
                        if (encInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            done = true
                            return
                        }
                    }
                }
            }

            // Hands decoded 16-bit PCM to the encoder. With both_ears on, each stereo frame is
            // mixed down and put on both sides.
            fun feedEncoderPcm(pcm: ByteBuffer, size: Int, ptsUs: Long) {
                var fed = 0
                while (fed < size) {
                    val index = enc.dequeueInputBuffer(10_000L)
                    if (index < 0) {
                        // With no free input buffer, draining output lets the encoder accept more
                        // input on the next try.
                        drainEncoder()
                        continue
                    }
                    val input = enc.getInputBuffer(index)!!
                    input.clear()
                    // This is the whole frames that fit, at least one frame, capped at what is
                    // left. For example, 4098 bytes of room and 4-byte frames give 4096, but only
                    // 1000 left gives 1000.
                    val chunk = minOf(size - fed, maxOf(frameBytes, input.remaining() / frameBytes * frameBytes))
                    val end = pcm.position() + chunk
                    if (bothEars && channels == 2) {
                        pcm.order(ByteOrder.nativeOrder())
                        input.order(ByteOrder.nativeOrder())
                        // A trailing partial frame is skipped here; position(end) below moves past
                        // it.
                        while (pcm.position() + 4 <= end) {
                            // The sum is computed as an Int, so it cannot overflow before halving.
                            // Left 30000 and right 20000 give 25000 on both sides.
                            val mixed = ((pcm.short + pcm.short) / 2).toShort()
                            input.putShort(mixed)
                            input.putShort(mixed)
                        }
                    } else {
                        // Working on a duplicate keeps the limit change off pcm itself.
                        val part = pcm.duplicate()
                        part.limit(end)
                        input.put(part)
                    }
                    pcm.position(end)
                    // The timestamp advances by the frames already fed. At 48000 Hz stereo, fed =
                    // 19200 bytes is 4800 frames, which adds 100000 µs.
                    enc.queueInputBuffer(index, 0, input.position(), ptsUs + fed / frameBytes * 1_000_000L / sampleRate, 0)
                    fed += chunk
                    drainEncoder()
                }
            }

            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false
            // Cancellation leaves done false, so the partial file is deleted below.
            while (!done && isActive) {
                if (!inputDone) {
                    val inIndex = dec.dequeueInputBuffer(10_000L)
                    if (inIndex >= 0) {
                        val input = dec.getInputBuffer(inIndex)!!
                        val read = extractor.readSampleData(input, 0)
                        // readSampleData returns a negative count once the extractor has no more
                        // samples.
                        if (read < 0) {
                            dec.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            dec.queueInputBuffer(inIndex, 0, read, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                if (!outputDone) {
                    val outIndex = dec.dequeueOutputBuffer(info, 10_000L)
                    if (outIndex >= 0) {
                        // The flag is read now because info is reused by later dequeues.
                        val eos = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        if (info.size > 0) {
                            val output = dec.getOutputBuffer(outIndex)!!
                            output.position(info.offset)
                            output.limit(info.offset + info.size)
                            feedEncoderPcm(output, info.size, info.presentationTimeUs)
                        }
                        dec.releaseOutputBuffer(outIndex, false)
                        if (eos) {
                            // The encoder's end-of-stream marker carries the decoder's last
                            // timestamp. The loop keeps draining until an input buffer frees up.
                            val lastUs = info.presentationTimeUs
                            while (true) {
                                val index = enc.dequeueInputBuffer(10_000L)
                                if (index >= 0) {
                                    enc.queueInputBuffer(index, 0, 0, lastUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                    outputDone = true
                                    break
                                }
                                drainEncoder()
                            }
                        }
                    }
                }
                // Draining on every pass keeps encoder output moving even when the decoder
                // produced nothing.
                drainEncoder()
            }
            val ok = done
            // Each release is wrapped separately so one failure doesn't skip the rest; for
            // example, stopping a muxer that never started throws.
            runCatching { extractor.release() }
            runCatching { dec.stop() }
            runCatching { dec.release() }
            runCatching { enc.stop() }
            runCatching { enc.release() }
            runCatching { mux.stop() }
            runCatching { mux.release() }
            // A run that ended without the encoder's end-of-stream leaves no file.
            if (!ok) runCatching { out.delete() }
            return ok
        }
        Log.w("JemRec", "transcode: no audio track in $uri")
    } catch (e: Throwable) {
        try {
            Log.w("JemRec", "transcode to m4a failed", e)
        } finally {
            // Nullable holders are used here because the failure may come before the decoder,
            // encoder or muxer exists.
            runCatching { extractor.release() }
            runCatching { decoder?.stop() }
            runCatching { decoder?.release() }
            runCatching { encoder?.stop() }
            runCatching { encoder?.release() }
            runCatching { muxer?.stop() }
            runCatching { muxer?.release() }
            runCatching { out.delete() }
        }
        return false
    }
    // This is the no-audio path, where only the extractor was created.
    extractor.release()
    out.delete()
    return false
}
