package com.lormevan.jemrec.capture;

/**
 * What one step does with the port: open it, close it, or leave it as it is.
 */
public enum StartWithoutWifi$PortStep {
    OPEN,
    CLOSE,
    LEAVE,
}
