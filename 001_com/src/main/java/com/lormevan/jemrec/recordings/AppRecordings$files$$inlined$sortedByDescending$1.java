/*
 * Serves three descending sorts from one class, choosing the comparison by the kind byte fixed at
 * construction; each case passes its second argument first so larger values come first.
 */
package com.lormevan.jemrec.recordings;

import java.io.File;
import java.util.Comparator;
import java.util.Map;

import kotlin.comparisons.ComparisonsKt;

/**
 * Newest first: kind 0 orders files by last modification, kind 1 recordings by start time
 * (a missing one counts as 0), any other kind map entries by their Long value.
 */
public final class AppRecordings$files$$inlined$sortedByDescending$1 implements Comparator {
    public /* synthetic */ AppRecordings$files$$inlined$sortedByDescending$1(byte kind) {
        this.kind = kind;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                // Passing the second file first gives newest first: a file modified at 200 ms
                // sorts before one modified at 100 ms.
                return ComparisonsKt.compareValues(Long.valueOf(((File) obj2).lastModified()), Long.valueOf(((File) obj).lastModified()));
            case 1:
                // A null start time becomes 0 on either side, so recordings without one fall after
                // every recording with a positive start.
                Long l = 0L;
                Long startedAtMillis = ((Recording) obj2).getStartedAtMillis();
                if (startedAtMillis == null) {
                    startedAtMillis = l;
                }
                Long startedAtMillis2 = ((Recording) obj).getStartedAtMillis();
                if (startedAtMillis2 != null) {
                    l = startedAtMillis2;
                }
                return ComparisonsKt.compareValues(startedAtMillis, l);
            default:
                // Each entry value must be a Long; any other type fails the cast.
                return ComparisonsKt.compareValues((Long) ((Map.Entry) obj2).getValue(), (Long) ((Map.Entry) obj).getValue());
        }
    }

    public final byte kind;
}
