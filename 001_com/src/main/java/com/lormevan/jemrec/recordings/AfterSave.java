package com.lormevan.jemrec.recordings;

import kotlin.jvm.functions.Function1;

/**
 * What happens after a save: outcome kinds, collectors and the per-outcome row.
 */
public abstract class AfterSave {

/*
 * Pairs each collector with a tag; PART and PART_LATER share the tag part.
 */
public enum Collector {
    HANG_UP("monitor"),
    RECONCILE("reconcile"),
    PART("part"),
    PART_LATER("part");

    public final String tag;

    Collector(String tag) {
        this.tag = tag;
    }
}

/*
 * Three choices, LEAVE, CLEAR and COUNT; a Row defaults to LEAVE.
 */
public enum Failing {
    LEAVE,
    CLEAR,
    COUNT
}

/*
 * Nine outcome kinds, from SAVED through FAILED, as plain constants without data.
 */
public enum Kind {
    SAVED,
    EMPTY,
    GONE,
    BUSY,
    SKIPPED,
    NOT_ANSWERED,
    GREETING_HANG_UP,
    GREETING_FAILED,
    FAILED
}

/*
 * Bundles per-outcome settings: an optional log function, four flags, an optional Tell and a
 * Failing choice, all fixed at construction from one defaults bit mask.
 */
public static final class Row {
    /**
     * Each set bit of {@code defaults} leaves its field at the default: bit 1 a null log,
     * bits 2, 4, 8 and 32 a false flag (a clear bit makes it true), bit 16 a null tell,
     * bit 64 {@link Failing#LEAVE}.
     */
    public Row(Function1<String, String> log, Tell tell, Failing failing, int defaults) {
        // With defaults 0 every flag is true and the arguments pass through; with 65 (bits 1 and
        // 64) log is null, failing is LEAVE, and the flags stay true.
        this.log = (defaults & 1) != 0 ? null : log;
        this.warn = (defaults & 2) == 0;
        this.notice = (defaults & 4) == 0;
        this.missedCheck = (defaults & 8) == 0;
        this.tell = (defaults & 16) != 0 ? null : tell;
        this.noteEmpty = (defaults & 32) == 0;
        this.failing = (defaults & 64) != 0 ? Failing.LEAVE : failing;
    }

    public final Function1<String, String> log;
    public final boolean warn;
    public final boolean notice;
    public final boolean missedCheck;
    public final Tell tell;
    public final boolean noteEmpty;
    public final Failing failing;
}

/*
 * Three Tell constants, REASON, NO_AUDIO and GREETING_FAILED, held by a Row.
 */
public enum Tell {
    REASON,
    NO_AUDIO,
    GREETING_FAILED
}
}
