package com.ixdelin.scrcpy.audio;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * Captures audio and reads it as timestamped chunks.
 */
public interface AudioCapture {
    /**
     * Check that the specified capture implementation is compatible on this device and Android version.
     *
     * @throws AudioCaptureException In case of error
     */
    void checkCompatibility() throws AudioCaptureException;

    /**
     * Whether {@link #read read()} stamps each chunk with the time it was captured.
     * False by default.
     */
    default boolean stampedWhenCaptured() {
        // Implementations whose read() takes chunk times from the capture clock override this; by
        // default nothing is claimed about when a chunk was captured.
        return false;
    }

    /**
     * Start the capture.
     *
     * @throws AudioCaptureException In case of error
     */
    void start() throws AudioCaptureException;

    /**
     * Read one audio chunk into {@code outDirectBuffer}, filling
     * {@code outBufferInfo} with its size and presentation timestamp in
     * microseconds. Returns the number of bytes read.
     */
    int read(ByteBuffer outDirectBuffer, MediaCodec.BufferInfo outBufferInfo);

    /**
     * Stop the capture.
     */
    void stop();
}
