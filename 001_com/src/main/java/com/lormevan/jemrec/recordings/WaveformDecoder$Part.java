package com.lormevan.jemrec.recordings;

/** Frame levels of one decoded part, starting at {@code firstFrame}. */
public final class WaveformDecoder$Part {

    public final int        firstFrame;
    /**
     * frames[i] is the level of frame firstFrame + i.
     */
    public final float[]   frames;

    public WaveformDecoder$Part(int firstFrame, float[] frames) {
        this.firstFrame = firstFrame;
        this.frames     = frames;
    }
}
