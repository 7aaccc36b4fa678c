package com.ixdelin.scrcpy.audio;

import com.ixdelin.scrcpy.AsyncProcessor;
import com.ixdelin.scrcpy.device.Streamer;
import com.ixdelin.scrcpy.util.Ln;

/** Encodes a capture into a stream. The encoding comes with the issue "The daemon records a
 *  call"; until then it ends at once, as failed. */
public final class AudioEncoder implements AsyncProcessor {
    private final AudioCapture capture;

    public AudioEncoder(AudioCapture capture, Streamer streamer, int bitRate, Object options, Object encoderName) {
        this.capture = capture;
    }

    @Override
    public void start(TerminationListener listener) {
        Ln.w("audio: encoding is not in this build yet");
        listener.onTerminated(true);
    }

    @Override
    public void stop() {
        capture.stop();
    }

    @Override
    public void join() throws InterruptedException {
    }
}
