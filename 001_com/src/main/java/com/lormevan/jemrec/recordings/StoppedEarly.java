/*
 * A value type of three longs and a flag, compared, hashed and printed by all four fields
 * together.
 */
package com.lormevan.jemrec.recordings;

/**
 * Holds the record of a recording that stopped early.
 */
public abstract class StoppedEarly {

public static final class Early {

    public final long start;

    public final long missed;

    public final long endedAt;

    public final boolean carried;

    /**
     * Takes the values as given, with no checks on their sign or on their order relative to one
     * another.
     */
    public Early(long start, long missed, long endedAt, boolean carried) {
        this.start   = start;
        this.missed  = missed;
        this.endedAt = endedAt;
        this.carried = carried;
    }

    /**
     * Two instances are equal only when all four fields match; since the class is final, no
     * subclass can break this.
     */
    @Override public boolean equals(@org.jetbrains.annotations.Nullable Object o) {
        if (this == o) return true;
        if (!(o instanceof Early)) return false;
        Early early = (Early) o;
        if (start != early.start) return false;
        if (missed != early.missed) return false;
        if (endedAt != early.endedAt) return false;
        return carried == early.carried;
    }

    /**
     * Fields are mixed in the same order that equals compares them, so equal records hash alike;
     * for all zeros and false the result is 1237.
     */
    @Override public int hashCode() {
        int hashCode = Long.hashCode(start);
        hashCode = hashCode * 31 + Long.hashCode(missed);
        hashCode = hashCode * 31 + Long.hashCode(endedAt);
        return hashCode * 31 + Boolean.hashCode(carried);
    }

    @Override public @org.jetbrains.annotations.NotNull String toString() {
        return "Early(start=" + start + ", missed=" + missed + ", endedAt=" + endedAt
            + ", carried=" + carried + ")";
    }
}
}
