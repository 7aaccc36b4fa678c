/*
 * Implements AudioCapture by choosing the real capture when start is called: a MonoCallCapture
 * when the shared callForm asks for mono, or else, or when mono fails to open, a stereo
 * AudioDirectCapture on RecordingSession.AUDIO_SOURCE. Later reads and stops go to that capture. A
 * mono failure switches the shared callForm to stereo for later starts and is noted in the report
 * when one was given, while ran records the form actually used.
 */
package com.lormevan.jemrec.shell;

import android.media.MediaCodec;

import com.ixdelin.scrcpy.audio.AudioCapture;
import com.ixdelin.scrcpy.audio.AudioCaptureException;
import com.ixdelin.scrcpy.audio.AudioDirectCapture;
import com.ixdelin.scrcpy.util.Ln;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

/** Holds the <b>active</b> call capture — the one selected for the current recording. */
final class CallCapture implements AudioCapture {

    private final AtomicReference<CallForm> callForm;
    private final CallReport report;
    /**
     * Null until start, so read gives -1 and stampedWhenCaptured gives false; volatile because it
     * is set in start and read by the other methods.
     */
    private volatile AudioCapture running;
    /** What actually ran: mono may have fallen back to stereo. */
    private volatile CallForm ran = CallForm.STEREO;

    CallCapture(AtomicReference<CallForm> callForm, CallReport report) {
        this.callForm = callForm;
        this.report = report;
    }

    /** The form the recording was made in. */
    CallForm ran() {
        return ran;
    }

    @Override
    public void checkCompatibility() throws AudioCaptureException {
        // Compatibility is checked only for the direct capture on the audio source, even when mono
        // will be asked for.
        new AudioDirectCapture(RecordingSession.AUDIO_SOURCE).checkCompatibility();
    }

    @Override
    public void start() throws AudioCaptureException {
        if (callForm.get() == CallForm.MONO) {
            MonoCallCapture mono = new MonoCallCapture();
            try {
                mono.start();
                running = mono;
                ran = CallForm.MONO;
                return;
            } catch (AudioCaptureException | RuntimeException ex) {
                // A half-opened mono capture is stopped before falling back.
                mono.stop();
                // Mono would not open: stereo from now on.
                callForm.set(CallForm.STEREO);
                // A refusal is reported as "refused"; a runtime exception gives its own text.
                String why = ex instanceof AudioCaptureException ? "refused" : ex.toString();
                Ln.w("recording: the call capture would not open in mono (" + why
                    + "); recording it in stereo");
                if (report != null) {
                    report.note("the call capture would not open in mono (" + why + "): stereo used");
                }
            }
        }
        AudioDirectCapture stereo = new AudioDirectCapture(RecordingSession.AUDIO_SOURCE);
        // These are set before start(), so if stereo fails to open the exception propagates, yet
        // stop() still reaches this capture.
        running = stereo;
        ran = CallForm.STEREO;
        stereo.start();
    }

    @Override
    public void stop() {
        // Read once so the null check and the stop use the same capture.
        AudioCapture c = running;
        if (c != null) {
            c.stop();
        }
    }

    @Override
    public int read(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        AudioCapture c = running;
        return c == null ? -1 : c.read(buffer, info);
    }

    @Override
    public boolean stampedWhenCaptured() {
        AudioCapture c = running;
        return c != null && c.stampedWhenCaptured();
    }
}
