package com.lormevan.jemrec.shell;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbPortStatus;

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
            for (long start = System.currentTimeMillis(), waited = 0; waited < 10_000; waited = System.currentTimeMillis() - start) {
                String so = log.toString(StandardCharsets.UTF_8);
                if (waited >= 1500 && Arrays.stream(expected).allMatch(so::contains)) break;
                Thread.sleep(100);
            }
        } finally {
            System.setOut(was);
        }
        return log.toString(StandardCharsets.UTF_8);
    }

    static void cable(UsbManager usb, boolean in) {
        shadowOf(usb).clearPorts();
        shadowOf(usb).addPort("port0", in ? UsbPortStatus.MODE_UFP : UsbPortStatus.MODE_NONE,
                in ? UsbPortStatus.POWER_ROLE_SINK : UsbPortStatus.POWER_ROLE_NONE,
                in ? UsbPortStatus.DATA_ROLE_DEVICE : UsbPortStatus.DATA_ROLE_NONE, 0);
    }

    @Test
    public void aCablePluggedInOrUnpluggedWakesTheApp() throws Exception {
        ReflectionHelpers.setStaticField(FakeContext.class, "instance", null);
        UsbManager usb = (UsbManager) FakeContext.get().getSystemService(Context.USB_SERVICE);
        cable(usb, false);
        Thread watch = new Thread(CableWatch::watchCable, "jemrec-cable");
        watch.setDaemon(true);
        String log = said(watch::start, "cable: watching USB port(s) [port0]");
        assertTrue(log, log.contains("cable: watching USB port(s) [port0]") && !log.contains("cable: plugged in"));
        log = said(() -> cable(usb, true), "cable: plugged in at ", "wake: com.lormevan.jemrec.CABLE '' - ");
        assertTrue(log, log.contains("cable: plugged in at ") && log.contains("wake: com.lormevan.jemrec.CABLE '' - "));
        log = said(() -> cable(usb, false), "cable: unplugged at ", "wake: com.lormevan.jemrec.CABLE '' - ");
        assertTrue(log, log.contains("cable: unplugged at ") && log.contains("wake: com.lormevan.jemrec.CABLE '' - "));
    }
}
