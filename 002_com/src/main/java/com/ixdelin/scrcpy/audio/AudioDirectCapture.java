/*
 * Records 48 kHz 16-bit stereo PCM from one AudioRecord source and hands each read to an
 * AudioRecordReader. checkCompatibility rejects devices before Android 11, and start builds and
 * starts the recorder and only then creates the reader. Until start has produced a reader, read
 * returns -1, which the encoder treats as the capture's end. stop stops and releases the recorder,
 * if one was built.
 */
package com.ixdelin.scrcpy.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.os.Build;

import java.nio.ByteBuffer;

/** Captures straight from an audio source, 48 kHz 16-bit stereo, stamped from the recorder's clock. */
public final class AudioDirectCapture implements AudioCapture {
    private static final int SAMPLE_RATE = 48000;
    private static final int CHANNEL_MASK = AudioFormat.CHANNEL_IN_STEREO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private final int audioSource;
    private AudioRecord recorder;
    private AudioRecordReader reader;

    public AudioDirectCapture(int audioSource) {
        this.audioSource = audioSource;
    }

    @Override
    public void checkCompatibility() throws AudioCaptureException {
        // Android 11 is API level 30, VERSION_CODES.R.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            throw new AudioCaptureException("capturing audio needs Android 11");
        }
    }

    @Override
    public boolean stampedWhenCaptured() {
        return true;
    }

    @Override
    public void start() throws AudioCaptureException {
        try {
            // getMinBufferSize returns a negative code on error; Math.max keeps the buffer at
            // least 8 × 4096 = 32768 bytes, and a minimum of 3840 also gives 32768.
            int minimum = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_MASK, ENCODING);
            recorder = new AudioRecord.Builder()
                    .setAudioSource(audioSource)
                    .setAudioFormat(new AudioFormat.Builder().setEncoding(ENCODING).setSampleRate(SAMPLE_RATE)
                            .setChannelMask(CHANNEL_MASK).build())
                    .setBufferSizeInBytes(8 * Math.max(minimum, 4096))
                    .build();
            recorder.startRecording();
        } catch (RuntimeException e) {
            throw new AudioCaptureException("source " + audioSource + " would not open: " + e);
        }
        // startRecording can return without recording, so the state is checked before any reads.
        if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            throw new AudioCaptureException("source " + audioSource + " would not record");
        }
        reader = new AudioRecordReader(recorder);
    }

    @Override
    public int read(ByteBuffer outDirectBuffer, MediaCodec.BufferInfo outBufferInfo) {
        // The field is read once, so the null check and the call use the same reader.
        AudioRecordReader r = reader;
        return r == null ? -1 : r.read(outDirectBuffer, outBufferInfo);
    }

    @Override
    public void stop() {
        AudioRecord r = recorder;
        if (r != null) {
            try {
                r.stop();
            } catch (RuntimeException ignored) {
                // Never started.
            }
            // Release runs even when stop threw.
            r.release();
        }
    }
}
