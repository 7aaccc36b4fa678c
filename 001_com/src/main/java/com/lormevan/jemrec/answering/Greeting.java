package com.lormevan.jemrec.answering;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/**
 * Process-wide greeting state; holder and making are read-only views of takeHolder and maker, and
 * both start at null.
 */
public final class Greeting {
    public static final Greeting INSTANCE = new Greeting();
    public static final MutableStateFlow<Object> takeHolder;
    public static final StateFlow<Object> holder;
    public static final MutableStateFlow<Object> maker;
    public static final StateFlow<Object> making;
    public static final AtomicReference ending;
    public static final AtomicReference previewStop;

    static {
        final MutableStateFlow<Object> stateFlowMutableStateFlow = StateFlowKt.MutableStateFlow(null);
        takeHolder = stateFlowMutableStateFlow;
        holder = FlowKt.asStateFlow(stateFlowMutableStateFlow);
        MutableStateFlow<Object> stateFlowMutableStateFlow2 = StateFlowKt.MutableStateFlow(null);
        maker = stateFlowMutableStateFlow2;
        making = FlowKt.asStateFlow(stateFlowMutableStateFlow2);
        ending = new AtomicReference(null);
        previewStop = new AtomicReference(null);
    }

    /**
     * A non-null value in takeHolder means a take is being listened for.
     */
    public static final boolean getTakeListening() {
        return takeHolder.getValue() != null;
    }

    public static final File file(Context context) {
        return new File(context.getFilesDir(), "greeting.pcm");
    }

    /**
     * An empty greeting file counts as no greeting.
     */
    public static final boolean present(Context context) {
        File fileFile = file(context);
        return fileFile.isFile() && fileFile.length() > 0;
    }

    // Clears the preview stop callback only if it is still the given one
    public static final void previewEnded(Function0<Unit> stopCallback) {
        AtomicReference atomicReference;
        // A callback that another one has replaced meanwhile is left in place.
        do {
            atomicReference = previewStop;
        } while (!atomicReference.compareAndSet(stopCallback, null) && atomicReference.get() == stopCallback);
    }

/**
 * Outcome of a greeting take: Silent, TooShort or Usable.
 */
public interface Take {

/**
 * Singleton outcome; equals accepts any instance, so comparisons need not rely on identity.
 */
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

/**
 * Singleton outcome; equals accepts any instance, so comparisons need not rely on identity.
 */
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

/**
 * A take worth keeping: the raw PCM bytes and their length in seconds.
 */
public static final class Usable implements Take {
    public final byte[] pcm;
    public final double seconds;

    public Usable(byte[] pcm, double seconds) {
        this.pcm = pcm;
        this.seconds = seconds;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof Usable) {
                Usable other = (Usable) obj;
                if (this.pcm.equals(other.pcm) && Double.compare(this.seconds, other.seconds) == 0) {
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

    /**
     * Prints every sample byte, so the string grows with the recording.
     */
    public final String toString() {
        return "Usable(pcm=" + Arrays.toString(this.pcm) + ", seconds=" + this.seconds + ")";
    }
}
}
}
