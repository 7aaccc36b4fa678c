package com.lormevan.jemrec.calls;

/**
 * One of the things that may happen during a call.
 */
public enum CallButton$Event {ASKED, RECORD, TAKEN, FAILED, SEEN, OVER}
