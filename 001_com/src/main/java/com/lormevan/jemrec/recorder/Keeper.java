/*
 * Lists five Keeper constants, named values with no data of their own.
 */
package com.lormevan.jemrec.recorder;

public enum Keeper {
    USB_WATCH,
    HEARTBEAT,
    KICK,
    WIFI_RUN,
    WIFI_WATCH
}
