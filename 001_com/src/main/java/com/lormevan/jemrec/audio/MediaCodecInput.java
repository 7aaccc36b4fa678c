package com.lormevan.jemrec.audio;

import android.media.MediaCodec;

/* a codec and how long to wait on it. */
public final class MediaCodecInput {

    public final MediaCodec codec;
    /* the wait, kept in 16 bits. */
    public final short timeoutUs;

    public MediaCodecInput(MediaCodec codec, long timeoutUs) {
        this.codec = codec;
        // Waits longer than 16 bits can hold are capped at Short.MAX_VALUE rather than wrapped.
        this.timeoutUs = (short) Math.min(timeoutUs, Short.MAX_VALUE);
    }
}
