package com.lormevan.jemrec.recordings;

import java.nio.Buffer;
import java.nio.ShortBuffer;

import kotlin.ranges.RangesKt;

/** Frame levels of one stretch of the decode, after skipping the samples it must drop. */
public final class WaveformDecoder$Stretch {
    public int            drop;                   // samples still to skip
    public short[]        held;
    public long           heldAtUs;
    public int            sampleRate = 48000;
    public int            channels   = 2;
    public final WaveformDecoder$FrameLevels frames;
    public int            firstFrame;

    public WaveformDecoder$Stretch() {
        frames = new WaveformDecoder$FrameLevels();
        // One frame: 960 samples a channel (20 ms at 48 kHz), for two channels.
        frames.perFrame = Math.max(1, RangesKt.coerceIn(2, 1, 8) * 960);
        frames.rms      = new float[1024];
        frames.chunk    = new short[0];

        // -1 until set; real frame indices start at 0.
        firstFrame = -1;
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
