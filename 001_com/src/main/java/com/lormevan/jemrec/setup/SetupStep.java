package com.lormevan.jemrec.setup;

/**
 * Where setup stands. The values carry no data, so the order they are declared in sets their
 * ordinal values.
 */
public enum SetupStep {

    CHECKING,              // Figuring out what is done and what is not.
    NEEDS_PERMISSIONS,     // Permissions or notifications not fully granted.
    NEEDS_DEBUGGING_CHOICE,     // They haven't decided whether to show the notification or not.
    NEEDS_KEEP_PAIRED_CHOICE,     // No choice made yet on keeping the pairing.
    NEEDS_BACKGROUND_CHOICE,     // Got to choose between background and manual.
    NEEDS_DEVELOPER_OPTIONS,     // Developer Options need turning on.
    NEEDS_PAIRING,         // Not paired yet.
    NEEDS_CONNECTION,      // Paired, but not connected yet.
    FINISHING,             // Finish setup actioned; waiting for the checks to agree.
    READY                  // Setup is done.
}
