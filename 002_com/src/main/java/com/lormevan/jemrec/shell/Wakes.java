/*
 * Starts the app's call monitor service with am start-foreground-service. It passes the action,
 * the JEMREC_TOKEN token, whether the call is incoming, its name, the app when given, and any
 * extra arguments. The command runs on its own thread, so wake returns at once, and the output is
 * logged.
 */
package com.lormevan.jemrec.shell;

import com.ixdelin.scrcpy.util.Ln;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Wakes the app: its call monitor is started with the action, the daemon's token and the call. */
final class Wakes {
    private Wakes() {}

    static final String SERVICE = "com.lormevan.jemrec/com.lormevan.jemrec.capture.CallMonitorService";

    static void wake(String action, boolean incoming, String name, String app, String... extras) {
        // When JEMREC_TOKEN is unset, String.valueOf sends the text "null".
        List<String> command = new ArrayList<>(Arrays.asList("am", "start-foreground-service",
                "-n", SERVICE, "-a", action, "--es", "token", String.valueOf(System.getenv("JEMREC_TOKEN")),
                "--ez", "incoming", String.valueOf(incoming), "--es", "name", name));
        if (app != null) command.addAll(Arrays.asList("--es", "app", app));
        command.addAll(Arrays.asList(extras));
        new Thread(() -> {
            String said = Shell.runQuietly(command.toArray(new String[0]));
            Ln.i("wake: " + action + " '" + name + "' - " + said);
        }, "jemrec-wake").start();
    }
}
