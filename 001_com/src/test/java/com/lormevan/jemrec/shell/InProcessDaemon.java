package com.lormevan.jemrec.shell;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ixdelin.scrcpy.FakeContext;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowAudioRecord;

/** The real daemon in the test's process: its call watcher and its server on 127.0.0.1:28472 with
 *  the app's token, as its Main starts them; calls driven through the telephony shadow and call audio
 *  through the AudioRecord shadow, as the daemon's own RecordTest drives them. */
public final class InProcessDaemon {
    private InProcessDaemon() {}

    private static String serving;

    /** Starts the daemon (once a process) with [token]; its folder is emptied. */
    public static synchronized void start(String token) throws Exception {
        if (serving != null && !serving.equals(token)) throw new IllegalStateException("the daemon serves another token");
        // The daemon's folder (/data/local/tmp on a phone) is one under target here, set before Paths is first read.
        if (System.getProperty("jemrec.folder") == null) {
            System.setProperty("jemrec.folder", new File("target/data-local-tmp").getAbsolutePath());
        }
        Paths.FOLDER.mkdirs();
        File[] old = Paths.FOLDER.listFiles();
        if (old != null) for (File f : old) f.delete();
        Calls.recordingMode = CallDecisions.MODE_OFF;
        Calls.skipUntil = 0;
        // One call watcher, as one daemon has: a second would follow each call again.
        if (serving == null) CallWatch.startCallWatcher(token);
        // The port is this machine's: another daemon run here may hold it for a while.
        for (long until = System.currentTimeMillis() + 300_000; serving == null; Thread.sleep(1000)) {
            try {
                LoopbackServer.start(token);
                break;
            } catch (java.net.BindException held) {
                if (System.currentTimeMillis() > until) throw held;
            }
        }
        serving = token;
    }

    /** Feeds [frames] of a 440 Hz tone (48 kHz stereo) as the call's audio, then silence. */
    public static void tone(int frames) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int frame;

            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                int n = Math.min(size / 4, frames - frame);
                if (n <= 0) {
                    try { Thread.sleep(5); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                    return 0;
                }
                ByteBuffer out = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < n; i++, frame++) {
                    short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * frame / 48000.0));
                    out.putShort(4 * i, s).putShort(4 * i + 2, s);
                }
                return n * 4;
            }
        });
    }

    /** The phone's call state goes to [state] (TelephonyManager.CALL_STATE_*). */
    public static void callState(int state) {
        TelephonyManager tm = (TelephonyManager) FakeContext.get().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(state);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The call ends: idle, and the daemon's end check passes. */
    public static void hangUp() {
        callState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CallStates.END_CHECK_MS));
    }

    /** The recording the daemon is writing, or null. */
    public static String recording() {
        return Calls.activeName();
    }

    /** Whether the daemon has been told to leave the next call out. */
    public static boolean skipping() {
        return Calls.skipUntil > 0;
    }

    /** The recordings the daemon holds. */
    public static List<String> held() {
        List<String> names = new ArrayList<>();
        File[] files = Paths.FOLDER.listFiles((dir, name) -> name.startsWith("jemrec_rec_") && name.endsWith(".dat"));
        if (files != null) for (File f : files) names.add(f.getName());
        return names;
    }
}
