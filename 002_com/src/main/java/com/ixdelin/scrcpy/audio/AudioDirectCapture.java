package com.ixdelin.scrcpy.audio;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/** Captures straight from an audio source. Its recording comes with the issue "The daemon records
 *  a call"; until then it refuses to start. */
public final class AudioDirectCapture implements AudioCapture {
    private final int audioSource;

    public AudioDirectCapture(int audioSource) {
        this.audioSource = audioSource;
    }

    @Override
    public void checkCompatibility() throws AudioCaptureException {
    }

    @Override
    public void start() throws AudioCaptureException {
        throw new AudioCaptureException("capturing source " + audioSource + " is not in this build yet");
    }

    @Override
    public int read(ByteBuffer outDirectBuffer, MediaCodec.BufferInfo outBufferInfo) {
        return -1;
    }

    @Override
    public void stop() {
    }
}
