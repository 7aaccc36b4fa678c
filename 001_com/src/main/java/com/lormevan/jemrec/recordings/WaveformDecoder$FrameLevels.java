package com.lormevan.jemrec.recordings;

import java.nio.ShortBuffer;
import java.util.Arrays;

/** RMS level of each frame of {@code perFrame} samples, in order. */
public final class WaveformDecoder$FrameLevels {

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
