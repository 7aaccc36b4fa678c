package com.lormevan.jemrec.shell;

import com.ixdelin.scrcpy.util.Ln;

/** Exact call tracking: the app's in-call service follows each call once the app may manage
 *  ongoing calls, an app-op only the shell can grant. */
final class Tracking {
    private Tracking() {}

    static volatile boolean trackingOn = true;

    /** Grants or takes back the app-op as tracking is on or off. */
    static void applyTracking() {
        Shell.runQuietly("cmd", "appops", "set", "--uid", "com.lormevan.jemrec", "MANAGE_ONGOING_CALLS",
                trackingOn ? "allow" : "default");
        boolean allowed = Checks.uidAllowed(Shell.runQuietly("cmd", "appops", "get", "--uid",
                "com.lormevan.jemrec", "MANAGE_ONGOING_CALLS"));
        Ln.i("tracking: " + (trackingOn ? "on" : "off") + ", managing calls " + (allowed ? "allowed" : "not allowed"));
    }
}
