/*
 * Five status constants whose declaration order fixes their ordinals.
 */
package com.lormevan.jemrec.ui;

public enum RecorderStatus {
    OFF,
    STARTING,
    CHECKING,
    READY,
    CANNOT
}
