/*
 * Holds process-wide state and helpers for a recorded greeting: state flows exposed read-only, the
 * greeting's PCM file in the app's files dir, one-shot playback of raw PCM, and a check that sorts
 * a recorded take into silent, too short or usable. Playback and the check both treat audio as
 * 16-bit mono at 48 kHz. previewEnded lets a finished preview clear its stop callback without
 * removing one that a newer preview has installed.
 */
package com.lormevan.jemrec.answering;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class Greeting {
    public static final Greeting INSTANCE = new Greeting();
    public static final MutableStateFlow<Object> takeHolder;
    public static final StateFlow<Object> holder;
    public static final MutableStateFlow<Object> maker;
    public static final StateFlow<Object> making;
    public static final AtomicReference<String> ending;
    public static final AtomicReference<Function0<Unit>> previewStop;

    static {
        // holder and making expose takeHolder and maker as read-only StateFlows; both start null.
        final MutableStateFlow<Object> stateFlowMutableStateFlow = StateFlowKt.MutableStateFlow(null);
        takeHolder = stateFlowMutableStateFlow;
        holder = FlowKt.asStateFlow(stateFlowMutableStateFlow);
        MutableStateFlow<Object> stateFlowMutableStateFlow2 = StateFlowKt.MutableStateFlow(null);
        maker = stateFlowMutableStateFlow2;
        making = FlowKt.asStateFlow(stateFlowMutableStateFlow2);
        ending = new AtomicReference<>(null);
        previewStop = new AtomicReference<>(null);
    }

    public static final boolean getTakeListening() {
        // True whenever takeHolder holds any value; null is the idle state.
        return takeHolder.getValue() != null;
    }

    public static final File file(Context context) {
        return new File(context.getFilesDir(), "greeting.pcm");
    }

    public static final boolean present(Context context) {
        File fileFile = file(context);
        // An empty file counts as no greeting.
        return fileFile.isFile() && fileFile.length() > 0;
    }

    // Clears the preview stop callback only if it is still the given one
    public static final void previewEnded(Function0<Unit> stopCallback) {
        AtomicReference atomicReference;
        do {
            atomicReference = previewStop;
        } while (!atomicReference.compareAndSet(stopCallback, null) && atomicReference.get() == stopCallback);
    }

    /**
     * Plays a greeting once. Any failure while building, writing or playing yields null instead of
     * throwing. In static mode the whole buffer is written before play. At 48000 Hz, mono, 16-bit,
     * 96000 bytes play for one second.
     */
    public static final AudioTrack preview(byte[] pcm) {
        AudioTrack track = null;
        try {
            track = new AudioTrack.Builder()
                    .setAudioAttributes(
                            new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .build())
                    .setAudioFormat(
                            new AudioFormat.Builder()
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .setSampleRate(48000)
                                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                    .build())
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(pcm.length)
                    .build();
            track.write(pcm, 0, pcm.length);
            track.play();
            return track;
        } catch (Throwable t) {
            // A track that was built but then failed is released here. A returned track is left
            // playing, and stopping and releasing it fall to the caller.
            if (track != null) {
                track.release();
            }
            return null;
        }
    }

    /** Shorter takes are no greeting. */
    static final double SHORTEST_S = 1.0;
    /** -45 dBFS, the recorder's own line between sound and none. */
    static final double SOUND_RMS = 32768 * Math.pow(10, -2.25);

    /**
     * Judges a take the recorder sent: 16-bit little-endian mono PCM at 48 kHz. Null when none
     * came; Silent when no 10 ms stretch of it reaches -45 dBFS; TooShort under a second.
     */
    public static final Take assess(byte[] pcm) {
        if (pcm == null) return null;
        // Two bytes make one frame, and an odd trailing byte is ignored. An empty array runs the
        // loop zero times and ends as Silent.
        int frames = pcm.length / 2;
        boolean heard = false;
        // 480 frames are 10 ms at 48 kHz, and the last block may be shorter. The scan stops at the
        // first block whose RMS reaches the threshold.
        for (int from = 0; from < frames && !heard; from += 480) {
            int to = Math.min(frames, from + 480);
            double sumSquares = 0.0;
            for (int frame = from; frame < to; frame++) {
                // The low byte is masked to unsigned and the high byte is sign-extended by the
                // shift. For example, bytes 0x00, 0x80 give −32768 and 0xFF, 0x7F give 32767.
                int sample = (short) ((pcm[frame * 2] & 0xff) | (pcm[frame * 2 + 1] << 8));
                sumSquares += (double) sample * sample;
            }
            heard = Math.sqrt(sumSquares / (to - from)) >= SOUND_RMS;
        }
        // Silence is checked first, so a quiet take under a second is Silent, not TooShort.
        if (!heard) return Take.Silent.INSTANCE;
        // Example: 96000 bytes are 48000 frames, exactly 1.0 s, which is usable; 95998 bytes fall
        // short.
        double seconds = frames / 48000.0;
        if (seconds < SHORTEST_S) return Take.TooShort.INSTANCE;
        return new Take.Usable(pcm, seconds);
    }

/**
 * The outcomes of assess are two stateless singletons and Usable, which carries the samples and
 * their length in seconds.
 */
public sealed interface Take {

public static final class Silent implements Take {
    public static final Silent INSTANCE = new Silent();

    public final boolean equals(Object obj) {
        return this == obj || (obj instanceof Silent);
    }

    public final int hashCode() {
        return 961781651;
    }

    public final String toString() {
        return "Silent";
    }
}

public static final class TooShort implements Take {
    public static final TooShort INSTANCE = new TooShort();

    public final boolean equals(Object obj) {
        return this == obj || (obj instanceof TooShort);
    }

    public final int hashCode() {
        return -598820026;
    }

    public final String toString() {
        return "TooShort";
    }
}

public static final class Usable implements Take {
    public final byte[] pcm;
    public final double seconds;

    public Usable(byte[] pcm, double seconds) {
        // Keeps the caller's array itself, so later changes to it show through here.
        this.pcm = pcm;
        this.seconds = seconds;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof Usable) {
                Usable other = (Usable) obj;
                // Equality compares the sample contents rather than the array identity, and
                // compares the durations exactly.
                if (Arrays.equals(this.pcm, other.pcm) && Double.compare(this.seconds, other.seconds) == 0) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return Double.hashCode(this.seconds) + (Arrays.hashCode(this.pcm) * 31);
    }

    public final String toString() {
        return "Usable(pcm=" + Arrays.toString(this.pcm) + ", seconds=" + this.seconds + ")";
    }
}
}
}
