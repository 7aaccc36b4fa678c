package com.lormevan.jemrec.audio;

import android.media.MediaCodec;

/* a codec and how long to wait on it. */
public final class MediaCodecInput {

    public final MediaCodec codec;
    /* the wait, kept in 16 bits. */
    public final short timeoutUs;

    public MediaCodecInput(MediaCodec codec, long timeoutUs) {
        this.codec = codec;
        // The cast keeps only the low 16 bits, so for example 40000 becomes -25536.
        this.timeoutUs = (short) timeoutUs;
    }
}
