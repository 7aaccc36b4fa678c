/*
 * Nine outcome kinds, from SAVED through FAILED, as plain constants without data.
 */
package com.lormevan.jemrec.recordings;

public enum AfterSave$Kind {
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
