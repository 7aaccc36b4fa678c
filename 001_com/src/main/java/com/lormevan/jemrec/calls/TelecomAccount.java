package com.lormevan.jemrec.calls;

/**
 * Holds the kinds of call change a telecom account reports.
 */
public abstract class TelecomAccount {

/**
 * Declaration order fixes ordinal(), and values() returns the constants in this order.
 */
public enum Change {
    ACTIVE,
    DISCONNECTED,
    OTHER
}
}
