package com.lormevan.jemrec.answering;

import android.content.Context;

import androidx.work.Worker$$ExternalSyntheticLambda0;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import kotlinx.coroutines.flow.ReadonlyStateFlow;
import kotlinx.coroutines.flow.StateFlowImpl;
import kotlinx.coroutines.flow.StateFlowKt;

/**
 * Process-wide greeting state; holder and making are read-only views of takeHolder and maker, and
 * both start at null.
 */
public final class Greeting {
    public static final Greeting INSTANCE = new Greeting();
    public static final StateFlowImpl takeHolder;
    public static final ReadonlyStateFlow holder;
    public static final StateFlowImpl maker;
    public static final ReadonlyStateFlow making;
    public static final AtomicReference ending;
    public static final AtomicReference previewStop;

    static {
        final StateFlowImpl stateFlowMutableStateFlow = StateFlowKt.MutableStateFlow(null);
        takeHolder = stateFlowMutableStateFlow;
        holder = new ReadonlyStateFlow(stateFlowMutableStateFlow);
        StateFlowImpl stateFlowMutableStateFlow2 = StateFlowKt.MutableStateFlow(null);
        maker = stateFlowMutableStateFlow2;
        making = new ReadonlyStateFlow(stateFlowMutableStateFlow2);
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
    public static final void previewEnded(Worker$$ExternalSyntheticLambda0 stopCallback) {
        AtomicReference atomicReference;
        // A callback that another one has replaced meanwhile is left in place.
        do {
            atomicReference = previewStop;
        } while (!atomicReference.compareAndSet(stopCallback, null) && atomicReference.get() == stopCallback);
    }
}
