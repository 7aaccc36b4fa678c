/*
 * The StandDown decision, an Admit with no data; every StandDown equals every other and returns
 * the same constant hash, so INSTANCE is the only one needed.
 */
package com.lormevan.jemrec.recorder;

public final class Admit$StandDown implements Admit {
    public static final Admit$StandDown INSTANCE = new Admit$StandDown();

    @Override
    public final String toString() {
        return "StandDown";
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Admit$StandDown)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return -573734895;
    }
}
