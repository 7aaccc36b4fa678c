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

    /** Takes the decoder's format, as long as no samples have come yet. */
    public void format(int rate, int ch) {
        if (held == null && firstFrame < 0) {
            sampleRate = rate;
            channels   = RangesKt.coerceIn(ch, 1, 8);
            // The frame length changes only before any sample is summed, so no frame mixes two
            // lengths.
            if (frames.count == 0 && frames.filled == 0) {
                frames.perFrame = Math.max(1, RangesKt.coerceIn(ch, 1, 8) * (rate / 50));
            }
        }
    }

    /**
     * The first chunk waits until the next one comes, and then places the stretch by its own
     * time; later chunks are summed into frames.
     */
    public void take(ShortBuffer samples, long atUs) {
        if (firstFrame < 0 && held == null) {
            held = new short[samples.remaining()];
            samples.get(held);
            heldAtUs = atUs;
        } else {
            short[] leading = held;
            if (leading != null) {
                firstFrame = (int) (heldAtUs / 20_000L);
                held = null;
                feed(ShortBuffer.wrap(leading));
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
