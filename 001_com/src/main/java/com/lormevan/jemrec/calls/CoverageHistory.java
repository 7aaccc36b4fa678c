package com.lormevan.jemrec.calls;

/**
 * Holds the coverage states a call can be recorded under.
 */
public abstract class CoverageHistory {

/**
 * Declaration order fixes ordinal() and compareTo. Reordering would change both.
 */
public enum State {
    OFF,
    ASK_FIRST,
    AUTOMATIC
}
}
