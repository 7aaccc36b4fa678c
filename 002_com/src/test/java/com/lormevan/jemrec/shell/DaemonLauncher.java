package com.lormevan.jemrec.shell;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbPortStatus;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ixdelin.scrcpy.FakeContext;
import com.ixdelin.scrcpy.util.Ln;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import stubs.robolectric.CallNetwork;
import stubs.robolectric.CallUplink;
import stubs.robolectric.Carrier;

/** The host's part of the daemon's start on this machine: Robolectric stands in for the phone's
 *  framework, its main looper running on a thread of its own and its clock following the real one as
 *  on a phone, the shell's package holds its grants, and the daemon's folder is made. Calls are driven
 *  by lines on standard input or appended to the phone's call lines ({@link #CALLS}), each set in
 *  Robolectric's telephony and audio shadows on the main thread:
 *  {@code ring <number>}, {@code offhook}, {@code idle} (the other end hangs up, through the call
 *  network stand-in that answers calls), {@code app-call <package> start|end}, and
 *  {@code cable in|out} on the phone's one USB port. A call's sound is a 440 Hz tone, given in real
 *  time. Then the daemon's own Main runs until quit. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {SocketDescriptor.class, CallNetwork.class, Carrier.class, CallUplink.Track.class, CallUplink.Manager.class})
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DaemonLauncher {
    @Test
    public void run() throws Exception {
        Paths.FOLDER.mkdirs();
        CallUplink.install((AudioManager) FakeContext.get().getSystemService(Context.AUDIO_SERVICE));
        Map<AudioRecord, Voice> voices = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record -> voices.computeIfAbsent(record, Voice::new));
        cable(false);
        shell();
        host(DaemonLauncher::clock, "host-clock");
        // The phone's calls so far are where this daemon finds them as it starts; later ones follow.
        long[] read = {0};
        follow(read);
        host(() -> { for (;;) { Shell.sleep(50); follow(read); } }, "host-calls");
        host(() -> keep(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))), "host-driver");
        Main.main(new String[0]);
    }

    /** The phone's call lines, kept on the device as the device stand-ins keep their state: a call outlives
     *  the daemon, so a daemon started again (by the app over adb, with no standard input) finds it where it
     *  stands. Lines appended here drive whichever daemon runs. */
    static final File CALLS = new File(System.getenv().getOrDefault("JEMREC_DEVICE", "/tmp/jemrec-device"), "phone-calls");

    /** Lines from standard input go to the phone's call lines. */
    private static void keep(BufferedReader lines) {
        try {
            for (String line; (line = lines.readLine()) != null; ) {
                CALLS.getParentFile().mkdirs();
                Files.write(CALLS.toPath(), (line.trim() + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        } catch (Exception e) {
            Ln.e("host: standard input stopped", e);
        }
    }

    /** Runs the whole call lines past {@code read[0]} as steps, and moves it past them. */
    private static void follow(long[] read) {
        try (RandomAccessFile in = new RandomAccessFile(CALLS, "r")) {
            byte[] rest = new byte[(int) Math.max(0, in.length() - read[0])];
            in.seek(read[0]);
            in.readFully(rest);
            int end = rest.length;
            while (end > 0 && rest[end - 1] != '\n') end--;
            read[0] += end;
            for (String line : new String(rest, 0, end, StandardCharsets.UTF_8).split("\n")) {
                if (!line.isBlank()) drive(line.trim());
            }
        } catch (FileNotFoundException none) {
            // No call on this phone yet.
        } catch (Exception e) {
            Ln.e("host: the phone's calls could not be read", e);
        }
    }

    private static void host(Runnable work, String name) {
        Thread thread = new Thread(work, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** Robolectric's clock stands still unless moved: it is moved along with the real one. */
    private static void clock() {
        for (long last = System.nanoTime(); ; ) {
            Shell.sleep(10);
            long now = System.nanoTime();
            ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
            last = now;
        }
    }

    /** One line as a step on the main thread, where the phone's framework tells its changes. */
    private static void drive(String line) throws InterruptedException {
        String[] word = line.split("\\s+");
        CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Ln.i("host: " + (step(word) ? "" : "unknown step ") + line);
            } finally {
                done.countDown();
            }
        });
        done.await();
    }

    /** One step of a call, as the phone's framework would show it. */
    static boolean step(String[] word) {
        Context context = FakeContext.get();
        TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        switch (word[0]) {
            case "ring":
                shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, word.length > 1 ? word[1] : "");
                return true;
            case "offhook":
                shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
                return true;
            case "idle":
                CallNetwork.hangUp();
                return true;
            case "cable":
                if (word.length < 2 || !word[1].equals("in") && !word[1].equals("out")) return false;
                cable(word[1].equals("in"));
                return true;
            case "app-call":
                if (word.length < 3) return false;
                if (word[2].equals("start")) {
                    // Robolectric's players all play as uid 0: that uid is the app's.
                    shadowOf(context.getPackageManager()).setPackagesForUid(0, word[1]);
                    audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    plays(audio, List.of(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).build()));
                    return true;
                }
                if (!word[2].equals("end")) return false;
                audio.setMode(AudioManager.MODE_NORMAL);
                plays(audio, List.of());
                return true;
            default:
                return false;
        }
    }

    /** The shell's package, holding the grants that a phone where the answering machine works gives it. */
    private static void shell() {
        PackageInfo shell = new PackageInfo();
        shell.packageName = FakeContext.PACKAGE_NAME;
        shell.requestedPermissions = new String[] {Manifest.permission.MODIFY_PHONE_STATE,
                Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.RECORD_AUDIO};
        shell.requestedPermissionsFlags = new int[shell.requestedPermissions.length];
        Arrays.fill(shell.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        shadowOf(FakeContext.get().getPackageManager()).installPackage(shell);
    }

    /** The phone's USB port, with a cable in (the phone a USB device, drawing power) or none. */
    private static void cable(boolean in) {
        UsbManager usb = (UsbManager) FakeContext.get().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).clearPorts();
        shadowOf(usb).addPort("port0", in ? UsbPortStatus.MODE_UFP : UsbPortStatus.MODE_NONE,
                in ? UsbPortStatus.POWER_ROLE_SINK : UsbPortStatus.POWER_ROLE_NONE,
                in ? UsbPortStatus.DATA_ROLE_DEVICE : UsbPortStatus.DATA_ROLE_NONE, 0);
    }

    /** What plays now, as a phone tells it: players of these kinds, started, and the playback
     *  callbacks told (Robolectric's own players stay idle). */
    static void plays(AudioManager audio, List<AudioAttributes> players) {
        shadowOf(audio).setActivePlaybackConfigurationsFor(players, false);
        List<AudioPlaybackConfiguration> playing = audio.getActivePlaybackConfigurations();
        for (AudioPlaybackConfiguration player : playing) {
            player.handleStateEvent(AudioPlaybackConfiguration.PLAYER_STATE_STARTED, 0);
        }
        Set<AudioManager.AudioPlaybackCallback> told = ReflectionHelpers.getField(shadowOf(audio), "audioPlaybackCallbacks");
        for (AudioManager.AudioPlaybackCallback callback : told) callback.onPlaybackConfigChanged(playing);
    }

    /** A call's sound: a 440 Hz tone at the record's rate and channels, no faster than it plays. */
    static final class Voice implements ShadowAudioRecord.AudioRecordSource {
        private final int rate, channels;
        private final long start = System.nanoTime();
        private long frames;

        Voice(AudioRecord record) {
            rate = record.getSampleRate();
            channels = record.getChannelCount();
        }

        /** Waits until at least 20 ms (or all that is asked) has played; gives how many frames. */
        private int due(int asked) {
            long due;
            while ((due = (System.nanoTime() - start) * rate / 1_000_000_000L - frames) < Math.min(asked, rate / 50)) {
                Shell.sleep(5);
            }
            return (int) Math.min(asked, due);
        }

        private short next() {
            return (short) (8000 * Math.sin(2 * Math.PI * 440 * frames++ / rate));
        }

        @Override
        public int readInShortArray(short[] out, int offset, int size, boolean blocking) {
            int n = due(size / channels);
            for (int i = 0; i < n; i++) {
                short s = next();
                for (int c = 0; c < channels; c++) out[offset + i * channels + c] = s;
            }
            return n * channels;
        }

        @Override
        public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
            int n = due(size / 2 / channels);
            ByteBuffer out = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < n; i++) {
                short s = next();
                for (int c = 0; c < channels; c++) out.putShort(2 * (i * channels + c), s);
            }
            return n * 2 * channels;
        }
    }
}
