/*
 * Bundles per-outcome settings: an optional log function, four flags, an optional Tell and a
 * Failing choice, all fixed at construction from one defaults bit mask.
 */
package com.lormevan.jemrec.recordings;

import kotlin.jvm.functions.Function1;

public final class AfterSave$Row {
    /**
     * Each set bit of {@code defaults} leaves its field at the default: bit 1 a null log,
     * bits 2, 4, 8 and 32 a false flag (a clear bit makes it true), bit 16 a null tell,
     * bit 64 {@link AfterSave$Failing#LEAVE}.
     */
    public AfterSave$Row(Function1 log, AfterSave$Tell tell, AfterSave$Failing failing, int defaults) {
        // With defaults 0 every flag is true and the arguments pass through; with 65 (bits 1 and
        // 64) log is null, failing is LEAVE, and the flags stay true.
        this.log = (defaults & 1) != 0 ? null : log;
        this.warn = (defaults & 2) == 0;
        this.notice = (defaults & 4) == 0;
        this.missedCheck = (defaults & 8) == 0;
        this.tell = (defaults & 16) != 0 ? null : tell;
        this.noteEmpty = (defaults & 32) == 0;
        this.failing = (defaults & 64) != 0 ? AfterSave$Failing.LEAVE : failing;
    }

    public final Function1 log;
    public final boolean warn;
    public final boolean notice;
    public final boolean missedCheck;
    public final AfterSave$Tell tell;
    public final boolean noteEmpty;
    public final AfterSave$Failing failing;
}
