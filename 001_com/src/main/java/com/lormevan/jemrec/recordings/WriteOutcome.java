package com.lormevan.jemrec.recordings;

/**
 * Holds how a recording's write ended and how its read went.
 */
public abstract class WriteOutcome {

/**
 * Order fixes ordinal() and values(); reordering changes them.
 */
public enum Ending {GONE, NOWHERE, NOT_WRITTEN, PUBLISH, WHOLE, EMPTY, SWITCHED_OFF, BROKE_OFF}

/**
 * Order fixes ordinal() and values(); reordering changes them.
 */
public enum Read {GONE, NOWHERE, BROKE_OFF, COMPLETE}
}
