package com.lormevan.jemrec.shell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/** The host's part of the daemon's start on this machine: Robolectric stands in for the phone's
 *  framework, its main looper running on a thread of its own as on a phone, and the daemon's
 *  folder is made. Then the daemon's own Main runs until quit. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DaemonLauncher {
    @Test
    public void run() throws Exception {
        Paths.FOLDER.mkdirs();
        Main.main(new String[0]);
    }
}
