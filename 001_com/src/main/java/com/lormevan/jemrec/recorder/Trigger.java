/*
 * Lists eleven Trigger constants, named values with no data of their own.
 */
package com.lormevan.jemrec.recorder;

public enum Trigger {
    BOOT,
    WIFI_BACK,
    APP_OPEN,
    SETUP_CHECK,
    TURN_ON,
    TURN_OFF,
    KEEP_ALIVE,
    USB_CHANGED,
    CABLE,
    SELF_TEST,
    REVIVE
}
