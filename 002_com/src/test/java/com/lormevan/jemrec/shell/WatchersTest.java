/*
 * Tests the cable watcher by feeding it launcher lines through host and reading what the daemon
 * prints through said. host fails the test on any line the launcher does not accept. said swaps
 * System.out for a tee that copies each byte into a buffer and on to the real stream. It then
 * polls that buffer every 100 ms for at least 1.5 s and at most 10 s. The steps depend on their
 * order: the cable is set out before the watcher thread starts, so the first capture must show the
 * watching line and no plugged-in line.
 */
package com.lormevan.jemrec.shell;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import com.ixdelin.scrcpy.FakeContext;

/** The daemon's own watchers, as Main starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WatchersTest {

    /** What the daemon says while the work runs: 1.5 s, or longer (up to 10 s) until it has said each of {@code expected}. */
    static String said(Runnable meanwhile, String... expected) throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream was = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) { log.write(b); was.write(b); }
        }, true));
        try {
            meanwhile.run();
            // Before 1.5 s have passed it keeps waiting even when every expected string is there,
            // so later lines, such as an unwanted "plugged in", are caught too. With no expected
            // strings allMatch is true, and the wait ends at about 1.5 s.
            for (long start = System.currentTimeMillis(), waited = 0; waited < 10_000; waited = System.currentTimeMillis() - start) {
                String so = log.toString(StandardCharsets.UTF_8);
                if (waited >= 1500 && Arrays.stream(expected).allMatch(so::contains)) break;
                Thread.sleep(100);
            }
        } finally {
            // Restored in finally, so a step that throws does not leave later output going into
            // this buffer.
            System.setOut(was);
        }
        // The whole log is returned even when the 10 s ran out, so the caller's assertion shows
        // what was said.
        return log.toString(StandardCharsets.UTF_8);
    }

    /** A line of the daemon's launcher, as its stdin gives it. */
    static void host(String line) {
        // The line is split on single spaces into the launcher's arguments, and a false step fails
        // the test with the line as its message.
        assertTrue(line, DaemonLauncher.step(line.split(" ")));
    }

    @Test
    public void aCablePluggedInOrUnpluggedWakesTheApp() throws Exception {
        // Cleared first, so this test does not reuse an instance that another test left in
        // FakeContext.
        ReflectionHelpers.setStaticField(FakeContext.class, "instance", null);
        host("cable out");
        Thread watch = new Thread(CableWatch::watchCable, "jemrec-cable");
        // A daemon thread, so the watcher does not keep the JVM running once the test ends.
        watch.setDaemon(true);
        String log = said(watch::start, "cable: watching USB port(s) [port0]");
        assertTrue(log, log.contains("cable: watching USB port(s) [port0]") && !log.contains("cable: plugged in"));
        // Each cable change must both be logged and send the CABLE wake.
        log = said(() -> host("cable in"), "cable: plugged in at ", "wake: com.lormevan.jemrec.CABLE '' - ");
        assertTrue(log, log.contains("cable: plugged in at ") && log.contains("wake: com.lormevan.jemrec.CABLE '' - "));
        log = said(() -> host("cable out"), "cable: unplugged at ", "wake: com.lormevan.jemrec.CABLE '' - ");
        assertTrue(log, log.contains("cable: unplugged at ") && log.contains("wake: com.lormevan.jemrec.CABLE '' - "));
    }
}
