/*
 * Four constants whose ordinals run from 0 to 3 in declaration order.
 */
package com.lormevan.jemrec.ui;

public enum WhenBusy {
    DROPPED,
    QUEUED,
    BYPASSES,
    WAITS,
}
