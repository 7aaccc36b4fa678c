package com.lormevan.jemrec.calls;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import kotlin.collections.CollectionsKt;

/**
 * Value holder for one set of call lists. Equality and hashing cover all seven collections, so two
 * ledgers match only when every list matches in content and order; reported is a set, so its order
 * does not count.
 */
public final class CallLedger$Ledger {
    public final ArrayList recordings;

    public final LinkedHashSet reported;

    public final ArrayList skipped;

    public final ArrayList greetingHangUps;

    public final ArrayList testCalls;

    public final ArrayList greetingFailures;

    public final ArrayList messengerRecordings;

    public CallLedger$Ledger(ArrayList recordings, LinkedHashSet reported, ArrayList skipped, ArrayList greetingHangUps, ArrayList testCalls, ArrayList greetingFailures, ArrayList messengerRecordings) {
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
        if (!(other instanceof CallLedger$Ledger)) {
            return false;
        }
        CallLedger$Ledger ledger = (CallLedger$Ledger) other;
        return this.recordings.equals(ledger.recordings) && this.reported.equals(ledger.reported) && this.skipped.equals(ledger.skipped) && this.greetingHangUps.equals(ledger.greetingHangUps) && this.testCalls.equals(ledger.testCalls) && this.greetingFailures.equals(ledger.greetingFailures) && this.messengerRecordings.equals(ledger.messengerRecordings);
    }

    /*
     * Recordings, skipped calls, greeting hang-ups, greeting failures and test calls, in that order.
     */
    public final ArrayList getAccounted() {
        ArrayList recordingList = this.recordings;
        ArrayList skippedList = this.skipped;
        ArrayList hangUpList = this.greetingHangUps;
        ArrayList failureList = this.greetingFailures;
        ArrayList testList = this.testCalls;
        // Each plus builds a new list and leaves the fields untouched. Failures come before test
        // calls here, unlike the field order. reported and messengerRecordings are not included.
        ArrayList accounted = CollectionsKt.plus(CollectionsKt.plus(CollectionsKt.plus(CollectionsKt.plus(recordingList, skippedList), hangUpList), failureList), testList);
        return accounted;
    }

    @Override
    public final int hashCode() {
        // Folds the fields with factor 31, starting from recordings. It must cover the same fields
        // as equals.
        return this.messengerRecordings.hashCode() + ((this.greetingFailures.hashCode() + ((this.testCalls.hashCode() + ((this.greetingHangUps.hashCode() + ((this.skipped.hashCode() + ((this.reported.hashCode() + (this.recordings.hashCode() * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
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
