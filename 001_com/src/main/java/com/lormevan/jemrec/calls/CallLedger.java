/*
 * Two value holders for call bookkeeping, each with field-by-field equals, hashCode and toString.
 * Ledger keeps seven call collections by reference and can join five of them into one list.
 * Recorded describes a single call, and its constructor takes a bitmask that can force two of its
 * fields back to fixed defaults.
 */
package com.lormevan.jemrec.calls;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * The call ledger's value types: one set of call lists, and one recorded call.
 */
public abstract class CallLedger {

/**
 * Groups the ledger's collections; the constructor stores the caller's objects as they are, so
 * anything added to them later shows up in equals, hashCode, toString and getAccounted.
 */
public static final class Ledger {
    public final ArrayList recordings;

    /**
     * The only set: it keeps insertion order and drops duplicates, and getAccounted leaves it out.
     */
    public final LinkedHashSet reported;

    public final ArrayList skipped;

    public final ArrayList greetingHangUps;

    public final ArrayList testCalls;

    public final ArrayList greetingFailures;

    /**
     * Also left out of getAccounted, though equals, hashCode and toString include it.
     */
    public final ArrayList messengerRecordings;

    /**
     * No argument is checked, so a null collection makes equals and hashCode throw
     * NullPointerException when they reach it.
     */
    public Ledger(ArrayList recordings, LinkedHashSet reported, ArrayList skipped, ArrayList greetingHangUps, ArrayList testCalls, ArrayList greetingFailures, ArrayList messengerRecordings) {
        this.recordings = recordings;
        this.reported = reported;
        this.skipped = skipped;
        this.greetingHangUps = greetingHangUps;
        this.testCalls = testCalls;
        this.greetingFailures = greetingFailures;
        this.messengerRecordings = messengerRecordings;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // The instanceof test also answers false for null.
        if (!(other instanceof Ledger)) {
            return false;
        }
        Ledger ledger = (Ledger) other;
        // The list comparisons depend on element order, while the set comparison ignores it, so
        // two ledgers whose reported sets hold the same calls in different orders are still equal.
        return this.recordings.equals(ledger.recordings) && this.reported.equals(ledger.reported) && this.skipped.equals(ledger.skipped) && this.greetingHangUps.equals(ledger.greetingHangUps) && this.testCalls.equals(ledger.testCalls) && this.greetingFailures.equals(ledger.greetingFailures) && this.messengerRecordings.equals(ledger.messengerRecordings);
    }

    /*
     * Recordings, skipped calls, greeting hang-ups, greeting failures and test calls, in that order.
     */
    public final List getAccounted() {
        ArrayList recordingList = this.recordings;
        ArrayList skippedList = this.skipped;
        ArrayList hangUpList = this.greetingHangUps;
        ArrayList failureList = this.greetingFailures;
        ArrayList testList = this.testCalls;
        // Each plus builds a new list, so the result is a snapshot that does not follow later
        // changes to the fields and keeps duplicates across lists. For example, 2 recordings, 1
        // skipped, no hang-ups, 1 failure and 3 test calls give a 7-element list.
        List accounted = CollectionsKt.plus(CollectionsKt.plus(CollectionsKt.plus(CollectionsKt.plus(recordingList, skippedList), hangUpList), failureList), testList);
        return accounted;
    }

    @Override
    public final int hashCode() {
        // Folds the field hashes with multiplier 31 in declaration order, from recordings through
        // messengerRecordings, using the same fields as equals so equal ledgers hash alike; if
        // only recordings had a nonzero hash h, the result would be h times 31 to the sixth power.
        return this.messengerRecordings.hashCode() + ((this.greetingFailures.hashCode() + ((this.testCalls.hashCode() + ((this.greetingHangUps.hashCode() + ((this.skipped.hashCode() + ((this.reported.hashCode() + (this.recordings.hashCode() * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // Fields appear in declaration order, which is not the order getAccounted uses.
        StringBuilder sb = new StringBuilder("Ledger(recordings=");
        sb.append(this.recordings);
        sb.append(", reported=");
        sb.append(this.reported);
        sb.append(", skipped=");
        sb.append(this.skipped);
        sb.append(", greetingHangUps=");
        sb.append(this.greetingHangUps);
        sb.append(", testCalls=");
        sb.append(this.testCalls);
        sb.append(", greetingFailures=");
        sb.append(this.greetingFailures);
        sb.append(", messengerRecordings=");
        sb.append(this.messengerRecordings);
        sb.append(")");
        return sb.toString();
    }
}

/*
 * When a call happened, as far as we know it.
 */
public static final class Recorded {
    public final long startMillis;
    public final boolean incoming;

    /*
     * Call length in seconds.
     */
    public final int seconds;

    /*
     * When the call happened; -1 when it is not known.
     */
    public final long callAt;

    /**
     * Forced to false when the 0x10 bit of defaults is set.
     */
    public final boolean joined;

    /*
     * Bit 8 of defaults leaves callAt at -1, bit 0x10 leaves joined false.
     */
    public Recorded(long startMillis, boolean incoming, int seconds, long callAt, boolean joined, int defaults) {
        // Only the values 8 and 0x10 in defaults are tested and any other bits are ignored:
        // defaults 0x18 gives callAt -1 and joined false whatever was passed, and defaults 0 keeps
        // both arguments.
        long resolvedCallAt = (defaults & 8) != 0 ? -1L : callAt;
        boolean resolvedJoined = (defaults & 0x10) != 0 ? false : joined;
        this.startMillis = startMillis;
        this.incoming = incoming;
        this.seconds = seconds;
        this.callAt = resolvedCallAt;
        this.joined = resolvedJoined;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Recorded)) {
            return false;
        }
        Recorded recorded = (Recorded) obj;
        // All five fields must match, so two records that differ only in callAt are not equal.
        return this.startMillis == recorded.startMillis && this.incoming == recorded.incoming && this.seconds == recorded.seconds && this.callAt == recorded.callAt && this.joined == recorded.joined;
    }

    @Override
    public final int hashCode() {
        // Same 31-multiplier fold as Ledger, over startMillis, incoming, seconds, callAt and
        // joined in that order.
        int m = ((Long.hashCode(this.startMillis) * 31) + Boolean.hashCode(this.incoming)) * 31;
        int m1 = ((((m + this.seconds) * 31) + Long.hashCode(this.callAt)) * 31);
        return Boolean.hashCode(this.joined) + m1;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Recorded(startMillis=");
        sb.append(this.startMillis);
        sb.append(", incoming=");
        sb.append(this.incoming);
        sb.append(", seconds=");
        sb.append(this.seconds);
        sb.append(", callAt=");
        sb.append(this.callAt);
        sb.append(", joined=");
        sb.append(this.joined);
        sb.append(")");
        return sb.toString();
    }
}
}
