/*
 * Holds an order and a minimum size in dp, and compares, hashes and prints as a value over those
 * two fields.
 */
package com.lormevan.jemrec.ui;


public final class GivesWay {

    public final byte order;

    /** In dp. */
    public final float atLeast;


    /** Bit 4 of [defaultsMask] gives [atLeast] its default of 0; otherwise it is 40. */
    public GivesWay(int order, int defaultsMask) {
        // A mask of 5 (bits 1 and 4 set) gives 0; a mask of 3 gives 40.
        float atLeast = (defaultsMask & 4) != 0 ? 0.0F : 40.0F;
        // The cast keeps only the low 8 bits, so an order of 300 is stored as 44.
        this.order = (byte) order;
        this.atLeast = atLeast;
    }


    @Override
    public boolean equals(Object other) {
        if (other != this) {
            if (other instanceof GivesWay) {
                GivesWay it = (GivesWay) other;
                if (order == it.order && Float.compare(atLeast, it.atLeast) == 0) return true;
            }
            return false;
        } else {
            return true;
        }
    }


    @Override
    public int hashCode() {
        // 1237 is Boolean.hashCode(false), fixed for the whole=false that toString shows, so two
        // objects that are equal by equals also hash alike.
        return 31 * (31 * Integer.hashCode(order) + 1237) + Float.hashCode(atLeast);
    }


    @Override
    public String toString() {
        return "GivesWay(order=" + order + ", whole=false, atLeast=" + (atLeast + ".dp") + ')';
    }

}
