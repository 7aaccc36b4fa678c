package com.lormevan.jemrec.recordings;

/** The outcome of trashing, restoring or renaming a recording. */
public interface DeleteResult {}
