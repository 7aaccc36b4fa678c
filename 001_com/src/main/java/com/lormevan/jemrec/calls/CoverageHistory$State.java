package com.lormevan.jemrec.calls;

/**
 * Declaration order fixes ordinal() and compareTo. Reordering would change both.
 */
public enum CoverageHistory$State {
    OFF,
    ASK_FIRST,
    AUTOMATIC
}
