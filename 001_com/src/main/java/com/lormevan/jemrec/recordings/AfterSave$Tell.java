/*
 * Three Tell constants, REASON, NO_AUDIO and GREETING_FAILED, held by a Row.
 */
package com.lormevan.jemrec.recordings;

public enum AfterSave$Tell {
    REASON,
    NO_AUDIO,
    GREETING_FAILED
}
