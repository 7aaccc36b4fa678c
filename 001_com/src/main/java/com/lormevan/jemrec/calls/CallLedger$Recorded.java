package com.lormevan.jemrec.calls;

import androidx.work.OperationKt$$ExternalSyntheticLambda0;

/*
 * When a call happened, as far as we know it.
 */
public final class CallLedger$Recorded {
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

    public final boolean joined;

    /*
     * Bit 8 of defaults leaves callAt at -1, bit 0x10 leaves joined false.
     */
    public CallLedger$Recorded(long startMillis, boolean incoming, int seconds, long callAt, boolean joined, int defaults) {
        // Only bits 8 and 0x10 of defaults are read. For example, defaults 0x18 gives callAt -1
        // and joined false whatever was passed in.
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
        if (!(obj instanceof CallLedger$Recorded)) {
            return false;
        }
        CallLedger$Recorded recorded = (CallLedger$Recorded) obj;
        // A callAt of -1 compares like any other value, so two records with an unknown time match
        // only when every other field matches too.
        return this.startMillis == recorded.startMillis && this.incoming == recorded.incoming && this.seconds == recorded.seconds && this.callAt == recorded.callAt && this.joined == recorded.joined;
    }

    @Override
    public final int hashCode() {
        // Must cover the same five fields as equals, or equal records could hash apart.
        int m = OperationKt$$ExternalSyntheticLambda0.m(Long.hashCode(this.startMillis) * 31, 31, this.incoming);
        int m1 = OperationKt$$ExternalSyntheticLambda0.m(OperationKt$$ExternalSyntheticLambda0.m(this.seconds, m, 31), 31, this.callAt);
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
