/*
 * A decision that carries one flag, putBack; two Go values are equal, and hash alike, exactly when
 * their putBack flags match, so Go(true) and Go(false) count as different outcomes.
 */
package com.lormevan.jemrec.recorder;

public final class Admit$Go implements Admit {
    public Admit$Go(boolean putBack) {
        this.putBack = putBack;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Admit$Go)) {
            return false;
        }
        Admit$Go other = (Admit$Go) obj;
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
