package com.lormevan.jemrec.shell;

import android.media.MediaRecorder;

import com.ixdelin.scrcpy.audio.AudioCodec;

/** One call's recording into a jemrec_rec_*.dat file. Recording comes with the issue "The daemon
 *  records a call"; until then a start fails, and the call goes unrecorded. */
final class RecordingSession {
    static final AudioCodec AUDIO_CODEC = AudioCodec.OPUS;
    static final int AUDIO_SOURCE = MediaRecorder.AudioSource.VOICE_CALL;

    final String name;
    final String app;
    final boolean incoming;
    final long startedAt;
    final long startedElapsed;
    volatile long missedMs;
    final CallReport report;

    private RecordingSession(String name, String app, boolean incoming, CallReport report) {
        this.name = name;
        this.app = app;
        this.incoming = incoming;
        this.startedAt = System.currentTimeMillis();
        this.startedElapsed = android.os.SystemClock.elapsedRealtime();
        this.report = report;
    }

    static RecordingSession start(boolean incoming, String app, Boolean appIncoming, boolean joined) throws Exception {
        throw new UnsupportedOperationException("recording a call is not in this build yet");
    }

    void stop() {
    }
}
