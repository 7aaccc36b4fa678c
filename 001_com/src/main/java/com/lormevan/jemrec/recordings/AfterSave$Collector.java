/*
 * Pairs each collector with a tag; PART and PART_LATER share the tag part.
 */
package com.lormevan.jemrec.recordings;

public enum AfterSave$Collector {
    HANG_UP("monitor"),
    RECONCILE("reconcile"),
    PART("part"),
    PART_LATER("part");

    public final String tag;

    AfterSave$Collector(String tag) {
        this.tag = tag;
    }
}
