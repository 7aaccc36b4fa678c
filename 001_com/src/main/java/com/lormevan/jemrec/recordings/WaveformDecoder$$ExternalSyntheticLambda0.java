/*
 * Each instance owns the slot at its own index in two shared arrays, so instances that run at once
 * write to distinct slots.
 */
package com.lormevan.jemrec.recordings;

import android.content.Context;
import android.net.Uri;

import com.lormevan.jemrec.audio.PcmDecoder;

import kotlin.jvm.functions.Function0;

/** Decodes part {@code index} of {@code count} into {@code parts}, or leaves its error in {@code errors}. */
public final class WaveformDecoder$$ExternalSyntheticLambda0 implements Runnable {

    public final int                     index;
    public final int                     count;
    public final long                    span;
    public final WaveformDecoder.Part[]  parts;
    public final Context                 context;
    public final Uri                     uri;
    public final Function0               function;
    public final Throwable[]             errors;

    public WaveformDecoder$$ExternalSyntheticLambda0(
        int                    index,
        int                    count,
        long                   span,
        WaveformDecoder.Part[] parts,
        Context                context,
        Uri                    uri,
        Function0              function,
        Throwable[]            errors
    ) {
        this.index    = index;
        this.count    = count;
        this.span     = span;
        this.parts    = parts;
        this.context  = context;
        this.uri      = uri;
        this.function = function;
        this.errors   = errors;
    }

    @Override public void run() {
        // The last part runs to the end; every part but the first starts 1,000,000 before its share.
        long end   = index == count - 1 ? Long.MAX_VALUE : (index + 1) * span;
        // With span 10,000,000 and count 3, index 1 covers 9,000,000 to 20,000,000, and index 2
        // starts at 19,000,000 and runs to Long.MAX_VALUE; the max keeps start at zero when span
        // is below 1,000,000.
        long start = index == 0 ? 0L : Math.max(0L, index * span - 1000000L);
        try {
            parts[index] = PcmDecoder.decodePart(context, uri, start, end, function);
        } catch (Throwable e) {
            // Catching every Throwable keeps one part's failure in its errors slot instead of
            // ending the running thread, and it leaves that part's parts slot as it was.
            errors[index] = e;
        }
    }
}
