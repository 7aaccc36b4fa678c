package com.lormevan.jemrec.recordings;

/**
 * Order fixes ordinal() and values(); reordering changes them.
 */
public enum WriteOutcome$Read {GONE, NOWHERE, BROKE_OFF, COMPLETE}
