/*
 * start runs one "audio-encoder" thread that checks and starts the capture and writes the stream's
 * codec header. It then encodes through a configured MediaCodec found on the device or, when there
 * is none, in Java with Concentus Opus, or by passing raw PCM through. Each path pulls chunks with
 * capture.read, records each chunk's frame count and stamp in CaptureTimes, and writes packets to
 * the Streamer with times mapped by playTime. The stopped flag, set by stop, ends either loop, and
 * the thread stops the capture and reports whether the end was fatal in its finally block. join
 * waits for that thread.
 */
package com.ixdelin.scrcpy.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import com.ixdelin.scrcpy.AsyncProcessor;
import com.ixdelin.scrcpy.device.Streamer;
import com.ixdelin.scrcpy.util.Ln;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Map;

/**
 * Encodes a capture (48 kHz, 16-bit stereo) into a stream, on a thread of its own, until stopped
 * or until the capture fails. On a phone the encoding is the device's MediaCodec encoder; where the
 * device has no encoder for the codec (a host standing in for the phone), Opus is encoded in Java.
 */
public final class AudioEncoder implements AsyncProcessor {
    private static final int SAMPLE_RATE = 48000;
    private static final int CHANNELS = 2;
    /**
     * 2 bytes per 16-bit sample × 2 channels = 4 bytes per frame.
     */
    private static final int BYTES_PER_FRAME = 2 * CHANNELS;
    /** Opus frames of 20 ms. */
    private static final int OPUS_FRAME = SAMPLE_RATE / 50;
    /**
     * 8192 bytes: the largest input given to MediaCodec and the Java path's read buffer, 2048
     * frames.
     */
    private static final int READ_SIZE = 8192;

    private final AudioCapture capture;
    private final Streamer streamer;
    private final int bitRate;
    private final Map<String, Integer> codecOptions;
    private final String encoderName;

    private final CaptureTimes times = new CaptureTimes(SAMPLE_RATE);
    private Thread thread;
    /**
     * Volatile because stop sets it from another thread while the encoding loop reads it.
     */
    private volatile boolean stopped;

    public AudioEncoder(AudioCapture capture, Streamer streamer, int bitRate, Map<String, Integer> codecOptions,
            String encoderName) {
        this.capture = capture;
        this.streamer = streamer;
        this.bitRate = bitRate;
        this.codecOptions = codecOptions;
        this.encoderName = encoderName;
    }

    @Override
    public synchronized void start(TerminationListener listener) {
        thread = new Thread(() -> {
            boolean fatal = false;
            try {
                capture.checkCompatibility();
                capture.start();
                streamer.writeAudioHeader();
                MediaCodec codec = deviceEncoder();
                if (codec != null) {
                    encodeWith(codec);
                } else {
                    encodeInJava();
                }
            } catch (AudioCaptureException e) {
                Ln.e("audio: the capture failed: " + e.getMessage());
                fatal = true;
            } catch (Throwable e) {
                // A write to a closed socket ends a live stream: that is its end, not a failure.
                fatal = !stopped && !(e instanceof IOException);
                Ln.e("audio: encoding ended: " + e, fatal ? e : null);
            } finally {
                // The finally block runs on every path, so the capture is stopped and the listener
                // told exactly once.
                capture.stop();
                listener.onTerminated(fatal);
            }
        }, "audio-encoder");
        thread.start();
    }

    @Override
    public void stop() {
        // Set before the interrupt, so a woken loop sees it.
        stopped = true;
        Thread t;
        synchronized (this) {
            t = thread;
        }
        // Wakes a restart that sleeps between tries; the stream's writes are not interruptible.
        if (t != null && t != Thread.currentThread()) t.interrupt();
    }

    @Override
    public void join() throws InterruptedException {
        Thread t;
        synchronized (this) {
            t = thread;
        }
        // If start never ran, join returns at once.
        if (t != null) t.join();
    }

    /** The device's encoder for the codec, configured; null when the device has none. */
    private MediaCodec deviceEncoder() throws IOException {
        String mime = streamer.getCodec().getMimeType();
        MediaFormat format = MediaFormat.createAudioFormat(mime, SAMPLE_RATE, CHANNELS);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        // Matches READ_SIZE, so one capture read fills at most one input buffer's worth.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, READ_SIZE);
        if (codecOptions != null) {
            for (Map.Entry<String, Integer> option : codecOptions.entrySet()) {
                // Options are set after the bit rate, so an option with the same key overrides it.
                format.setInteger(option.getKey(), option.getValue());
            }
        }
        // A given encoderName skips the search; otherwise the first encoder that lists the MIME
        // type, case-insensitively, is taken.
        String name = encoderName;
        if (name == null) {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (!info.isEncoder()) continue;
                for (String type : info.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mime)) name = info.getName();
                }
                if (name != null) break;
            }
        }
        if (name == null) {
            Ln.i("audio: no " + mime + " encoder on this device; encoding in Java");
            return null;
        }
        MediaCodec codec = MediaCodec.createByCodecName(name);
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (RuntimeException e) {
            // A codec that will not configure is released before the failure is rethrown.
            codec.release();
            throw e;
        }
        Ln.i("audio: encoding with " + name);
        return codec;
    }

    private void encodeWith(MediaCodec codec) throws IOException, AudioCaptureException {
        codec.start();
        MediaCodec.BufferInfo in = new MediaCodec.BufferInfo();
        MediaCodec.BufferInfo out = new MediaCodec.BufferInfo();
        boolean ended = false;
        boolean endQueued = false;
        boolean readFailed = false;
        try {
            while (!ended) {
                if (!endQueued) {
                    // Waits up to 10 ms (10_000 µs) for a free input buffer.
                    int index = codec.dequeueInputBuffer(10_000);
                    if (index >= 0) {
                        // Once stopped, no read is made; end of stream is queued instead so the
                        // encoder drains what it holds.
                        int r = stopped ? -1 : capture.read(codec.getInputBuffer(index), in);
                        if (r < 0) {
                            // A failed read counts only when not stopped, and it is thrown after
                            // the codec is released.
                            readFailed = !stopped;
                            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            endQueued = true;
                        } else {
                            // Bytes become frames: 8192 bytes / 4 = 2048 frames.
                            times.queued(r / BYTES_PER_FRAME, in.presentationTimeUs);
                            codec.queueInputBuffer(index, in.offset, r, in.presentationTimeUs, 0);
                        }
                    }
                }
                int index;
                // While input still flows, output is polled without waiting; after end of stream
                // each poll waits up to 10 ms so the drain finishes. Any negative index leaves
                // this loop for another pass.
                while ((index = codec.dequeueOutputBuffer(out, endQueued ? 10_000 : 0)) >= 0) {
                    ByteBuffer packet = codec.getOutputBuffer(index);
                    ended = (out.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    if (out.size > 0) {
                        boolean config = (out.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                        // Config packets carry time 0 and are not mapped.
                        streamer.writePacket(packet, config ? 0 : playTime(out.presentationTimeUs), config,
                                (out.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
                    }
                    // Every output buffer, empty or not, goes back to the codec.
                    codec.releaseOutputBuffer(index, false);
                    if (ended) break;
                }
            }
        } finally {
            // Stop and release run even when a write throws.
            codec.stop();
            codec.release();
        }
        if (readFailed) throw new AudioCaptureException("the capture could not be read");
    }

    /** Opus in Java, 20 ms a packet, led by the OpusHead as the config packet. */
    private void encodeInJava() throws Exception {
        // Any codec but Opus writes the PCM chunks as they were read.
        boolean opus = streamer.getCodec() == AudioCodec.OPUS;
        OpusEncoder encoder = null;
        if (opus) {
            encoder = new OpusEncoder(SAMPLE_RATE, CHANNELS, OpusApplication.OPUS_APPLICATION_AUDIO);
            encoder.setBitrate(bitRate);
            // The encoder's lookahead becomes the pre-skip; the head goes first as the config
            // packet with time 0.
            streamer.writePacket(ByteBuffer.wrap(opusHead(encoder.getLookahead())), 0, true, false);
        }
        ByteBuffer buffer = ByteBuffer.allocateDirect(READ_SIZE);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        short[] frame = new short[OPUS_FRAME * CHANNELS];
        // Each encoded Opus packet must fit in these 4000 bytes.
        byte[] packet = new byte[4000];
        int filled = 0;
        // The first chunk's stamp anchors every Opus packet time.
        long firstPts = ChunkStamps.NO_STAMP;
        long encodedFrames = 0;
        while (!stopped) {
            buffer.clear();
            int r = capture.read(buffer, info);
            if (r < 0) {
                if (!stopped) throw new AudioCaptureException("the capture could not be read (" + r + ")");
                break;
            }
            // An empty read writes nothing and is not timed.
            if (r == 0) continue;
            times.queued(r / BYTES_PER_FRAME, info.presentationTimeUs);
            if (firstPts == ChunkStamps.NO_STAMP) firstPts = info.presentationTimeUs;
            // A duplicate, so moving its position and limit leaves buffer untouched; samples are
            // read as little-endian 16-bit values.
            ByteBuffer chunk = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
            chunk.position(info.offset).limit(info.offset + r);
            if (!opus) {
                streamer.writePacket(chunk, playTime(info.presentationTimeUs), false, true);
                continue;
            }
            ShortBuffer samples = chunk.asShortBuffer();
            while (samples.hasRemaining()) {
                // Copies as much as fits: an 8192-byte chunk is 4096 shorts, giving two full
                // 1920-short frames and carrying 256 into the next.
                int n = Math.min(samples.remaining(), frame.length - filled);
                samples.get(frame, filled, n);
                filled += n;
                if (filled == frame.length) {
                    // Time from frames encoded so far: after one frame, 960 × 1000000 / 48000 =
                    // 20000 µs past firstPts.
                    writeOpus(encoder, frame, packet, firstPts + encodedFrames * 1_000_000L / SAMPLE_RATE);
                    encodedFrames += OPUS_FRAME;
                    filled = 0;
                }
            }
        }
        // Reached only after stop, with a partial frame pending.
        if (opus && filled > 0) {
            // The last frame is filled out with silence, so that every sample captured is in the stream.
            java.util.Arrays.fill(frame, filled, frame.length, (short) 0);
            writeOpus(encoder, frame, packet, firstPts + encodedFrames * 1_000_000L / SAMPLE_RATE);
        }
    }

    private void writeOpus(OpusEncoder encoder, short[] frame, byte[] packet, long pts) throws Exception {
        int length = encoder.encode(frame, 0, OPUS_FRAME, packet, 0, packet.length);
        streamer.writePacket(ByteBuffer.wrap(packet, 0, length), playTime(pts), false, true);
    }

    /** The time the packet's audio was captured at, when the capture stamps its chunks so. */
    private long playTime(long packetPts) {
        // Stamped captures map through CaptureTimes; otherwise the packet's own time passes
        // through.
        return capture.stampedWhenCaptured() ? times.captured(packetPts, packetPts) : packetPts;
    }

    /** The Opus identification header (RFC 7845): version 1, the channels, the pre-skip, the rate. */
    private static byte[] opusHead(int preSkip) {
        // 8 magic bytes, version, channels, 2-byte pre-skip, 4-byte rate, 2-byte gain and a
        // mapping byte make 19.
        ByteBuffer head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
        head.put("OpusHead".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        head.put((byte) 1);
        head.put((byte) CHANNELS);
        head.putShort((short) preSkip);
        head.putInt(SAMPLE_RATE);
        // Output gain 0, then channel mapping family 0.
        head.putShort((short) 0);
        head.put((byte) 0);
        return head.array();
    }
}
