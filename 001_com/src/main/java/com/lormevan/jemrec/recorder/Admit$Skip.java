/*
 * The single Skip decision, reached through INSTANCE; any Skip equals any other and all share one
 * fixed hash code, so comparisons never depend on identity.
 */
package com.lormevan.jemrec.recorder;

public final class Admit$Skip implements Admit {
    public static final Admit$Skip INSTANCE = new Admit$Skip();

    @Override
    public final String toString() {
        return "Skip";
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Admit$Skip)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return -788988058;
    }
}
