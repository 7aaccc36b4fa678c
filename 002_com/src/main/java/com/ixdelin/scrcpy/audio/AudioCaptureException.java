package com.ixdelin.scrcpy.audio;

/** A capture could not be made, started or read. */
public class AudioCaptureException extends Exception {
    public AudioCaptureException(String message) {
        super(message);
    }
}
