/*
 * Three choices, LEAVE, CLEAR and COUNT; a Row defaults to LEAVE.
 */
package com.lormevan.jemrec.recordings;

public enum AfterSave$Failing {
    LEAVE,
    CLEAR,
    COUNT
}
