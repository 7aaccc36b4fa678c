/*
 * Immutable holder for three ints named target, items and header, with no logic.
 */
package com.lormevan.jemrec.ui;

public final class Place {
    public final int target;
    public final int items;
    public final int header;

    public Place(int target, int items, int header) {
        this.target = target;
        this.items = items;
        this.header = header;
    }
}
