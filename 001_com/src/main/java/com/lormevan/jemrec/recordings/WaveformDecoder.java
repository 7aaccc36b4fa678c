package com.lormevan.jemrec.recordings;

import java.nio.Buffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

import kotlin.ranges.RangesKt;

/**
 * Holds the waveform decoder's parts, stretches and frame levels.
 */
public abstract class WaveformDecoder {

/** RMS level of each frame of {@code perFrame} samples, in order. */
public static final class FrameLevels {

    public int      perFrame;
    public float[] rms;
    public int      count;

    public double squares;
    public int    filled;

    /** Scratch for the samples of one buffer. */
    public short[] chunk;

    /** Closes the frame being filled, growing {@link #rms} when it is full. */
    public void endFrame() {
        // Capacity doubles when full: 1024, then 2048, and so on.
        if (count == rms.length) rms = Arrays.copyOf(rms, count << 1);
        // feed only calls this with a full frame, so filled is never zero here.
        rms[count++] = (float) Math.sqrt(squares / filled);

        squares = 0.0;
        filled  = 0;
    }

    public void feed(ShortBuffer into) {
        int remaining = into.remaining();
        if (chunk.length < remaining) {
            chunk = new short[remaining];
        }

        // The whole buffer is consumed; a partial frame carries over in squares and filled into
        // the next call.
        into.get(chunk, 0, remaining);
        for (int i = 0; i < remaining; i++) {
            double s = chunk[i];
            squares += s * s;
            if (++filled == perFrame) endFrame();
        }
    }
}

/** Frame levels of one decoded part, starting at {@code firstFrame}. */
public static final class Part {

    public final int        firstFrame;
    /**
     * frames[i] is the level of frame firstFrame + i.
     */
    public final float[]   frames;

    public Part(int firstFrame, float[] frames) {
        this.firstFrame = firstFrame;
        this.frames     = frames;
    }
}

/** Frame levels of one stretch of the decode, after skipping the samples it must drop. */
public static final class Stretch {
    public int            drop;                   // samples still to skip
    public short[]        held;
    public long           heldAtUs;
    public int            sampleRate = 48000;
    public int            channels   = 2;
    public final FrameLevels frames;
    public int            firstFrame;

    public Stretch() {
        frames = new FrameLevels();
        // One frame: 960 samples a channel (20 ms at 48 kHz), for two channels.
        frames.perFrame = Math.max(1, RangesKt.coerceIn(2, 1, 8) * 960);
        frames.rms      = new float[1024];
        frames.chunk    = new short[0];

        // -1 until set; real frame indices start at 0.
        firstFrame = -1;
    }

    /** Takes the decoder's format, as long as no audio has arrived yet. */
    public void format(int sampleRate, int channels) {
        if (held == null && firstFrame < 0) {
            this.sampleRate = sampleRate;
            // The channel count is clamped to 1..8 here and again in the frame size, so both agree.
            this.channels = RangesKt.coerceIn(channels, 1, 8);
            // Each frame holds 20 ms of interleaved samples: 48000 Hz with 2 channels gives 960 per
            // channel, so 1920. max keeps it at least 1 when the rate is below 50.
            if (frames.count == 0 && frames.filled == 0) {
                frames.perFrame = Math.max(1, RangesKt.coerceIn(channels, 1, 8) * (sampleRate / 50));
            }
        }
    }

    /** Takes one decoded chunk at {@code atUs}: the first waits until the next comes, which places the part. */
    public void take(ShortBuffer samples, long atUs) {
        if (firstFrame < 0 && held == null) {
            held = new short[samples.remaining()];
            samples.get(held);
            heldAtUs = atUs;
        } else {
            if (held != null) {
                firstFrame = (int) (heldAtUs / 20_000L);
                short[] leading = held;
                held = null;
                frames.feed(ShortBuffer.wrap(leading));
            }
            feed(samples);
        }
    }

    public void feed(ShortBuffer buffer) {
        if (drop > 0) {
            // A drop larger than one buffer is spread over the next buffers.
            int skip = Math.min(drop, buffer.remaining());
            ((Buffer) buffer).position(buffer.position() + skip);
            drop -= skip;
        }
        // A buffer that was skipped in full is not fed.
        if (buffer.hasRemaining()) {
            frames.feed(buffer);
        }
    }
}
}
