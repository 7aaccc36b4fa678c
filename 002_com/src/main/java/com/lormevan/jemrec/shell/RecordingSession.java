/*
 * Records one call into a file in Paths.FOLDER. start builds the CallReport and the file name,
 * then begin picks a capture: a PhoneCapture whose voice capture restarts itself when no app is
 * given, or else a restarting MixerCapture. begin wraps that capture in a LevelTap, which feeds
 * the report and Answering, and starts an AudioEncoder that writes Opus through a Streamer into
 * the file. The restart callbacks and the encoder's end callback set stoppedAt, and back and stop
 * add the time since then to missedMs. stop uses the encoder and file that begin set, and it does
 * nothing on a second call.
 */
package com.lormevan.jemrec.shell;

import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.os.SystemClock;

import com.ixdelin.scrcpy.audio.AudioCapture;
import com.ixdelin.scrcpy.audio.AudioCaptureException;
import com.ixdelin.scrcpy.audio.AudioCodec;
import com.ixdelin.scrcpy.audio.AudioDirectCapture;
import com.ixdelin.scrcpy.audio.AudioEncoder;
import com.ixdelin.scrcpy.device.Streamer;
import com.ixdelin.scrcpy.util.Ln;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

/** One call's recording into a jemrec_rec_*.dat file: the call's capture, tapped for its levels,
 *  encoded into the file as the app reads it, with a report of how it went. */
final class RecordingSession {
    static final AudioCodec AUDIO_CODEC = AudioCodec.OPUS;
    static final int AUDIO_SOURCE = MediaRecorder.AudioSource.VOICE_CALL;

    final String name;
    final String app;
    final boolean incoming;
    /**
     * Wall-clock start time; startedElapsed below is on the same elapsedRealtime clock that
     * stoppedAt and missedMs use.
     */
    final long startedAt;
    final long startedElapsed;
    /**
     * Milliseconds with no capture, summed over each gap from stoppedAt to when the capture came
     * back or the session stopped.
     */
    volatile long missedMs;
    final CallReport report;

    private FileOutputStream file;
    private AudioEncoder encoder;
    /** When the capture stopped delivering, in elapsed ms; -1 while it runs. */
    private volatile long stoppedAt = -1;
    /**
     * Set before the encoder stops, so the end callback that fires during stop is not noted as an
     * early end, and a repeated stop returns at once.
     */
    private volatile boolean stopped;

    private RecordingSession(String name, String app, boolean incoming, CallReport report) {
        this.name = name;
        this.app = app;
        this.incoming = incoming;
        this.startedAt = System.currentTimeMillis();
        this.startedElapsed = android.os.SystemClock.elapsedRealtime();
        this.report = report;
    }

    /**
     * When Answering.answerMachine is null, the call counts as not answered by the machine. The
     * file name is "jemrec_rec_", then the current millis, then Checks.recfileTag, then ".dat". If
     * begin throws, the exception reaches the caller and no session is returned.
     */
    static RecordingSession start(boolean incoming, String app, Boolean appIncoming, boolean joined) throws Exception {
        AnswerMachine machine = Answering.answerMachine;
        CallReport report = new CallReport(
                Checks.callInWords(incoming, app, appIncoming, machine != null && machine.answeredThisCall()),
                Quality.words(Quality.bitRate), SystemClock::elapsedRealtime);
        String name = "jemrec_rec_" + System.currentTimeMillis()
                + Checks.recfileTag(incoming, app, appIncoming, joined) + ".dat";
        RecordingSession session = new RecordingSession(name, app, incoming, report);
        session.begin();
        return session;
    }

    private void begin() throws IOException {
        // stopped records when delivery stopped. back adds the gap: stopped at 10,000 ms and back
        // at 10,350 ms adds 350. back then resets stoppedAt to -1, so stop does not count the same
        // gap again.
        Restarting.Told told = new Restarting.Told() {
            @Override
            public void stopped(boolean recording, long ms) {
                stoppedAt = ms;
                Answering.recordingStopped();
            }

            @Override
            public void back() {
                long at = stoppedAt;
                if (at >= 0) missedMs += SystemClock.elapsedRealtime() - at;
                stoppedAt = -1;
                Answering.recordingBack();
            }
        };
        AudioManager audio = Platform.callAudio;
        AudioCapture capture;
        if (app == null) {
            // One reference is shared by every voice capture made for this call, so a form that
            // one capture changes carries into the captures made after it.
            AtomicReference<CallForm> form = new AtomicReference<>(CallForm.current);
            // The maker ignores the previous capture; each new CallCapture reads the shared form.
            Restarting.Maker voice = previous -> new CallCapture(form, report);
            capture = new PhoneCapture(new PhoneCapture.Call() {
                @Override
                public AudioCapture voice() {
                    return new Restarting(voice.make(null), voice, report, told);
                }

                @Override
                public AudioCapture mixer() {
                    return new MixerCapture();
                }

                @Override
                public boolean appInCall() {
                    return Boolean.TRUE.equals(Platform.appCallOfItsOwn());
                }

                @Override
                public Boolean phoneCallInTelecom() {
                    return Platform.phoneCallInTelecom();
                }

                @Override
                public void lookAround() {
                    Reports.lookAround(report);
                }

                @Override
                public CallForm form() {
                    // A mono capture that would not open has set stereo here.
                    return form.get();
                }
            }, audio, report);
        } else {
            report.route(CallReport.Route.MESSENGER, -1);
            // Each restart makes a fresh MixerCapture rather than reusing the failed one.
            capture = new Restarting(new MixerCapture(), previous -> new MixerCapture(), report, told);
        }
        LevelTap tap = new LevelTap(capture, (samples, frames, elapsedMs) -> {
            report.chunk(samples, frames, 2);
            Answering.onChunk(samples, frames, elapsedMs);
        });
        // The file is opened only after the capture is built. The encoder reads Quality.bitRate
        // again here, so a change made since start would differ from the report's words.
        file = new FileOutputStream(new File(Paths.FOLDER, name));
        Streamer streamer = new Streamer(file.getFD(), AUDIO_CODEC, true, true);
        encoder = new AudioEncoder(tap, streamer, Quality.bitRate, null, null);
        Reports.lastReport = report;
        Reports.lookSoon(report);
        Ln.i("recording: " + name + " started");
        // A fatal end that stop did not cause is noted, and stoppedAt is set so that stop counts
        // the time from then as missed.
        encoder.start(fatal -> {
            if (fatal && !stopped) {
                Ln.w("recording: " + name + " ended early: the capture or the encoder failed");
                report.note("the recording ended early: the capture or the encoder failed");
                stoppedAt = SystemClock.elapsedRealtime();
            }
        });
    }

    /** Stops the capture, waits for the encoder, closes the file and keeps the report. */
    void stop() {
        if (stopped) return;
        stopped = true;
        // The join is retried after an interrupt, so the file is never closed while the encoder
        // may still write to it. The interrupt flag is restored afterwards.
        encoder.stop();
        boolean interrupted = false;
        while (true) {
            try {
                encoder.join();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
        Shell.closeQuietly(file);
        // A non-negative stoppedAt means the capture was still down when stop came. Stopped at
        // 50,000 ms and stopped again at 52,000 ms adds 2,000.
        long at = stoppedAt;
        if (at >= 0) missedMs += SystemClock.elapsedRealtime() - at;
        report.ended();
        Reports.keepReport(report);
        Ln.i("recording: " + name + " stopped" + (missedMs > 0 ? ", " + missedMs + " ms missed" : ""));
    }

    /** A copy of what plays (the mixer's output) with the microphone: the microphone on the left,
     *  the copy mixed down on the right. */
    static final class MixerCapture implements AudioCapture {
        private final AudioDirectCapture mic = new AudioDirectCapture(MediaRecorder.AudioSource.MIC);
        private final AudioDirectCapture copy = new AudioDirectCapture(MediaRecorder.AudioSource.REMOTE_SUBMIX);
        /**
         * 8192 bytes hold 2048 frames of two 16-bit channels; left holds one short per frame and
         * pair holds two.
         */
        private ByteBuffer micChunk = ByteBuffer.allocateDirect(8192);
        private final MediaCodec.BufferInfo micInfo = new MediaCodec.BufferInfo();
        private short[] left = new short[2048];
        private short[] pair = new short[4096];

        @Override
        public void checkCompatibility() throws AudioCaptureException {
            copy.checkCompatibility();
        }

        @Override
        public boolean stampedWhenCaptured() {
            return copy.stampedWhenCaptured();
        }

        @Override
        public void start() throws AudioCaptureException {
            copy.start();
            mic.start();
        }

        /**
         * The copy sets the chunk length, and each frame is 4 bytes, so 3840 bytes read gives 960
         * frames. The mixed stereo is written back over the copy's bytes from info.offset, with
         * the same length. A read of zero or less is passed on unchanged.
         */
        @Override
        public int read(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            int read = copy.read(buffer, info);
            if (read <= 0) return read;
            int frames = read / 4;
            ByteBuffer copied = buffer.duplicate().order(Pcm.ORDER);
            copied.position(info.offset).limit(info.offset + read);
            copied.asShortBuffer().get(pair, 0, frames * 2);
            // The microphone's chunk of the same length; its left channel is the microphone.
            micChunk.clear();
            int heard = mic.read(micChunk, micInfo);
            ByteBuffer mics = micChunk.duplicate().order(Pcm.ORDER);
            for (int i = 0; i < frames; i++) {
                // Frame i's left sample needs bytes 4i and 4i+1. If the microphone heard 2000
                // bytes, frames 0 to 499 get its samples and the rest get 0.
                left[i] = 4 * i + 2 <= heard ? mics.getShort(micInfo.offset + 4 * i) : 0;
            }
            ByteBuffer out = buffer.duplicate();
            out.position(info.offset);
            Checks.stereo(left, pair, frames, out);
            return read;
        }

        @Override
        public void stop() {
            copy.stop();
            mic.stop();
        }
    }
}
