package com.lormevan.jemrec.recordings;

/**
 * Order fixes ordinal() and values(); reordering changes them.
 */
public enum WriteOutcome$Ending {GONE, NOWHERE, NOT_WRITTEN, PUBLISH, WHOLE, EMPTY, SWITCHED_OFF, BROKE_OFF}
