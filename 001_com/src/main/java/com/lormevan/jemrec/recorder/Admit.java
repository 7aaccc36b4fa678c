/*
 * Marks Go, Skip and StandDown as one family of decision outcomes.
 */
package com.lormevan.jemrec.recorder;

public interface Admit {

/*
 * A decision that carries one flag, putBack; two Go values are equal, and hash alike, exactly when
 * their putBack flags match, so Go(true) and Go(false) count as different outcomes.
 */
public static final class Go implements Admit {
    public Go(boolean putBack) {
        this.putBack = putBack;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Go)) {
            return false;
        }
        Go other = (Go) obj;
        return this.putBack == other.putBack;
    }

    @Override
    public final int hashCode() {
        return Boolean.hashCode(this.putBack);
    }

    @Override
    public final String toString() {
        return "Go(putBack=" + this.putBack + ")";
    }

    public final boolean putBack;
}

/*
 * The single Skip decision, reached through INSTANCE; any Skip equals any other and all share one
 * fixed hash code, so comparisons never depend on identity.
 */
public static final class Skip implements Admit {
    public static final Skip INSTANCE = new Skip();

    @Override
    public final String toString() {
        return "Skip";
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Skip)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return -788988058;
    }
}

/*
 * The StandDown decision, an Admit with no data; every StandDown equals every other and returns
 * the same constant hash, so INSTANCE is the only one needed.
 */
public static final class StandDown implements Admit {
    public static final StandDown INSTANCE = new StandDown();

    @Override
    public final String toString() {
        return "StandDown";
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StandDown)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return -573734895;
    }
}
}
