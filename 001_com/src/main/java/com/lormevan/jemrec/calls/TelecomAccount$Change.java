package com.lormevan.jemrec.calls;

/**
 * Declaration order fixes ordinal(), and values() returns the constants in this order.
 */
public enum TelecomAccount$Change {
    ACTIVE,
    DISCONNECTED,
    OTHER
}
