/*
 * Starts the daemon as its own JVM, running DaemonLauncher through JUnitCore with a temporary
 * recordings folder and device folder, then talks to it as the app does: each ask opens one
 * connection to the loopback port, proves the token by HMAC, sends a command byte and its payload,
 * and reads the reply until the daemon closes. The tests run in name order and share one daemon,
 * its folder and its device state, so settings and files left by one test are what the next one
 * sees. Call steps reach the daemon as lines on its standard input, and z_quitEndsTheDaemon must
 * come last.
 */
package com.lormevan.jemrec.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import io.github.jaredmdobson.concentus.OpusDecoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The daemon's jobs as the app runs them: the daemon started as the start command starts it, then
 *  one command per connection to 127.0.0.1:28472 after the handshake. Quitting comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /** This run's own, so that no other run's client drives this daemon. */
    static final String TOKEN = "5eed" + Long.toHexString(new SecureRandom().nextLong());
    static File folder, device;
    /**
     * The one daemon process for the whole class; its standard input is what drive writes to.
     */
    static Process daemon;

    @BeforeClass
    public static void start() throws Exception {
        folder = Files.createTempDirectory("jemrec-folder").toFile();
        device = Files.createTempDirectory("jemrec-device").toFile();
        // Seeded so that d_deviceSettings can see pairing change adb_allowed_connection_time to 0
        // and back, and turning off flip adb_enabled to 0.
        setting("adb_enabled", "1");
        setting("adb_wifi_enabled", "1");
        setting("adb_allowed_connection_time", "604800000");
        // Uses surefire's test class path when present, else this JVM's own; stdout and stderr go
        // together into target/daemon.log, which the start loop below polls.
        ProcessBuilder start = new ProcessBuilder("java", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "-Djemrec.folder=" + folder, "-Drobolectric.usePreinstrumentedJars=false",
                "--add-opens", "java.base/java.net=ALL-UNNAMED", "--add-opens", "java.base/sun.nio.ch=ALL-UNNAMED",
                "org.junit.runner.JUnitCore", DaemonLauncher.class.getName())
                .redirectErrorStream(true).redirectOutput(new File("target/daemon.log"));
        // The daemon reads its token from the environment; both proofs in the handshake are keyed
        // by it.
        start.environment().put("JEMREC_TOKEN", TOKEN);
        start.environment().put("JEMREC_DEVICE", device.getPath());
        start.environment().put("PATH", new File("../stubs/device").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        // The port is one daemon's alone: while another process (another checkout's tests) holds it,
        // ours cannot listen and ends, and is started again once the port is free.
        for (long until = System.currentTimeMillis() + 300_000; ; ) {
            // The 300 s deadline is shared by every wait and every restart; a taken port is
            // retried every 500 ms until then.
            while (taken()) {
                assertTrue("127.0.0.1:28472 stays taken by another process", System.currentTimeMillis() < until);
                Thread.sleep(500);
            }
            daemon = start.start();
            // Waits for the log line saying the daemon listens; if the process dies first, the
            // outer loop waits for the port and starts it again.
            while (daemon.isAlive() && !new String(Files.readAllBytes(new File("target/daemon.log").toPath()), StandardCharsets.UTF_8)
                    .contains("session: listening on")) {
                assertTrue("the daemon did not start; see target/daemon.log", System.currentTimeMillis() < until);
                Thread.sleep(500);
            }
            // Only a daemon that is alive after logging that it listens ends the loop.
            if (daemon.isAlive()) break;
        }
    }

    /**
     * Any accepted connection counts as taken; only ConnectException means free, and other I/O
     * errors propagate to the caller.
     */
    static boolean taken() throws Exception {
        try (Socket s = new Socket("127.0.0.1", LoopbackServer.PORT)) {
            return true;
        } catch (java.net.ConnectException free) {
            return false;
        }
    }

    @AfterClass
    public static void stop() {
        // z_quitEndsTheDaemon normally ends it already; destroy is only for a daemon still
        // running.
        if (daemon.isAlive()) daemon.destroy();
    }

    /**
     * One file per setting, its value followed by a newline; device() trims, so a value written as
     * "0\n" reads back as "0".
     */
    static void setting(String name, String value) throws Exception {
        File global = new File(device, "settings/global");
        global.mkdirs();
        Files.write(new File(global, name).toPath(), (value + "\n").getBytes(StandardCharsets.UTF_8));
    }

    static String device(String path) throws Exception {
        return new String(Files.readAllBytes(new File(device, path).toPath()), StandardCharsets.UTF_8).trim();
    }

    /** Connects, proves the token as the app does, and sends the command with its payload. */
    static Socket open(String token, int command, byte[] payload) throws Exception {
        // Handshake: 'A' and a 16-byte nonce out, then the daemon's 16 bytes and its 32-byte proof
        // in, then the client's proof. The returned socket is still open for the reply and the
        // caller closes it.
        Socket s = new Socket("127.0.0.1", LoopbackServer.PORT);
        // A daemon that goes silent fails the test after 20 s instead of hanging it.
        s.setSoTimeout(20_000);
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        OutputStream out = s.getOutputStream();
        out.write('A');
        out.write(nonce);
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] theirs = new byte[16], proof = new byte[32];
        in.readFully(theirs);
        in.readFully(proof);
        // The daemon's proof is always checked against TOKEN, while the client's proof uses the
        // token given, so a wrong token tests refusal without failing here.
        assertArrayEquals(mac(TOKEN, "jemrec-daemon", nonce, theirs), proof);
        out.write(mac(token, "jemrec-client", nonce, theirs));
        out.write(command);
        out.write(payload);
        return s;
    }

    /**
     * HMAC-SHA256 keyed by the token's UTF-8 bytes over label, nonce and the daemon's bytes, in
     * that order; the two labels make the daemon's and the client's proofs differ for the same
     * nonces.
     */
    static byte[] mac(String token, String label, byte[] nonce, byte[] theirs) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(token.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        mac.update(label.getBytes(StandardCharsets.UTF_8));
        mac.update(nonce);
        return mac.doFinal(theirs);
    }

    /**
     * Reads until the daemon closes the stream, and closes the socket even when reading fails.
     */
    static byte[] all(Socket s) throws Exception {
        try (Socket closing = s) {
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            s.getInputStream().transferTo(got);
            return got.toByteArray();
        }
    }

    static String ask(int command, byte[] payload) throws Exception {
        return new String(all(open(TOKEN, command, payload)), StandardCharsets.UTF_8).trim();
    }

    static String ask(int command, int value) throws Exception {
        return ask(command, new byte[] {(byte) value});
    }

    /**
     * Frames a string as a two-byte big-endian length and its UTF-8 bytes: "mono" becomes 0, 4,
     * 'm', 'o', 'n', 'o'.
     */
    static byte[] name(String name) {
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(bytes.length >> 8);
        frame.write(bytes.length);
        frame.writeBytes(bytes);
        return frame.toByteArray();
    }

    @Test
    public void a_handshakeRefusesAWrongProofAndPingNeedsNone() throws Exception {
        // A first byte of 'P' instead of 'A' is answered with no handshake at all.
        try (Socket s = new Socket("127.0.0.1", LoopbackServer.PORT)) {
            s.getOutputStream().write('P');
            assertEquals("PONG 2 1 fetch-length list-end", new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
        }
        // A wrong client proof gets no reply bytes, only a close.
        assertEquals(0, all(open("not-the-token", 'P', new byte[0])).length);
        assertEquals("PONG 2 1 fetch-length list-end", ask('P', new byte[0]));
    }

    @Test
    public void b_watchSaysTheMainLooperRuns() throws Exception {
        String watch = ask('W', new byte[0]);
        assertTrue(watch, watch.startsWith("WATCH 1 since=") && watch.contains(" watching=1 looper=ok "));
    }

    @Test
    public void c_recordingSettings() throws Exception {
        assertEquals("MODE 2", ask('E', 2));
        // 7 is refused, so the mode stays 2; likewise "loud" leaves the quality at 32000.
        assertEquals("MODE 2", ask('E', 7));
        assertEquals("QUALITY 32000", ask('Z', name("32000")));
        assertEquals("QUALITY 32000", ask('Z', name("loud")));
        assertEquals("FORM mono", ask('f', name("mono")));
        assertEquals("VOIP 2 armed", ask('V', name("org.telegram.messenger,com.whatsapp")));
        assertEquals("SKIP cancelled", ask('K', 0));
        assertEquals("TRACK off", ask('T', 0));
        assertEquals("default", device("appops/uid-com.lormevan.jemrec-MANAGE_ONGOING_CALLS"));
        assertTrue(ask('W', new byte[0]).contains(" mode=2 call=0 "));
    }

    @Test
    public void d_deviceSettings() throws Exception {
        assertEquals("OVERLAY ok", ask('M', 1));
        assertEquals("LISTENER ok", ask('B', new byte[0]));
        assertEquals("PAIRING ok", ask('J', 1));
        // Pairing on sets the allowed connection time to 0, and off restores the seeded 604800000.
        assertEquals("0", device("settings/global/adb_allowed_connection_time"));
        assertEquals("PAIRING ok", ask('J', 0));
        assertEquals("604800000", device("settings/global/adb_allowed_connection_time"));
        assertTrue(ask('U', 0).startsWith("USB "));
        assertEquals("WIRELESS off", ask('I', new byte[0]));
        assertEquals("WIRELESS already-off", ask('I', new byte[0]));
        assertEquals("OFF CANCELLED", ask('O', 0));
        assertEquals("OFF NOW", ask('O', 1));
        for (long until = System.currentTimeMillis() + 5000; !"0".equals(device("settings/global/adb_enabled")); Thread.sleep(100)) {
            assertTrue(System.currentTimeMillis() < until);
        }
        assertEquals("OFF TOO LATE", ask('O', 0));
    }

    @Test
    public void e_answeringSettings() throws Exception {
        assertEquals("ANSWER 1,120,screening", ask('N', name("1,120,screening")));
        assertTrue(ask('W', new byte[0]).contains(" answer=1 "));
    }

    @Test
    public void f_recordingsListFetchDelete() throws Exception {
        Files.write(new File(folder, "jemrec_rec_1_in.dat").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(folder, "jemrec-report.txt").toPath(), new byte[] {4});
        assertEquals("jemrec_rec_1_in.dat\nend 1", ask('L', new byte[0]));
        // A fetch replies with an 8-byte big-endian length, here 3, then the bytes; the report
        // file is neither listed nor fetchable.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 3, 1, 2, 3}, all(open(TOKEN, 'F', name("jemrec_rec_1_in.dat"))));
        assertEquals("gone", ask('F', name("jemrec_rec_2_in.dat")));
        assertEquals("gone", ask('F', name("jemrec-report.txt")));
        assertEquals("OK", ask('D', name("jemrec_rec_1_in.dat")));
        assertEquals("NO", ask('D', name("jemrec_rec_1_in.dat")));
        assertEquals("end 0", ask('L', new byte[0]));
    }

    /** Reads one packet of the stream: its 8-byte pts word, then its 4-byte length and bytes. */
    static byte[] packet(DataInputStream in) throws Exception {
        // The pts word is read and dropped.
        in.readLong();
        byte[] packet = new byte[in.readInt()];
        in.readFully(packet);
        return packet;
    }

    @Test
    public void g_liveSelfTestStreamsWhatIsHeardAndSavesNothing() throws Exception {
        List<String> before = List.of(folder.list());
        try (Socket live = open(TOKEN, 'R', new byte[0])) {
            DataInputStream in = new DataInputStream(live.getInputStream());
            byte[] id = new byte[4];
            in.readFully(id);
            assertEquals("opus", new String(id, StandardCharsets.US_ASCII));
            assertEquals("OpusHead", new String(packet(in), 0, 8, StandardCharsets.US_ASCII));
            // One second of the call's sound, a tone of level 8000 (RMS about 5657), decoded back.
            OpusDecoder decoder = new OpusDecoder(48000, 2);
            // 5760 frames is 120 ms at 48 kHz, the longest Opus frame, so any packet fits; the
            // buffer holds two channels per frame.
            short[] pcm = new short[5760 * 2];
            double sum = 0;
            long samples = 0;
            for (int i = 0; i < 50; i++) {
                byte[] packet = packet(in);
                int frames = decoder.decode(packet, 0, packet.length, pcm, 0, 5760, false);
                // The first 10 packets are left out so the encoder's start does not count; for a
                // sine of amplitude 8000 the RMS is 8000/√2, about 5657, hence the bounds 4500 to
                // 6500.
                for (int j = 0; i >= 10 && j < frames * 2; j++, samples++) sum += pcm[j] * (double) pcm[j];
            }
            double rms = Math.sqrt(sum / samples);
            assertTrue("rms " + rms, rms > 4500 && rms < 6500);
        }
        // Nothing of it is kept.
        assertEquals("end 0", ask('L', new byte[0]));
        // The folder's listing must be exactly what it was before the stream.
        assertEquals(before, List.of(folder.list()));
    }

    /** Waits until the am stand-in has been given an intent with all the words. */
    static String woken(String... words) throws Exception {
        // Polls am's intent log every 100 ms for up to 20 s and returns the first line that holds
        // every word.
        for (long until = System.currentTimeMillis() + 20_000; ; Thread.sleep(100)) {
            File intents = new File(device, "am/intents");
            if (intents.isFile()) {
                for (String line : Files.readAllLines(intents.toPath())) {
                    if (java.util.Arrays.stream(words).allMatch(line::contains)) return line;
                }
            }
            assertTrue("no wake with " + String.join(" ", words), System.currentTimeMillis() < until);
        }
    }

    static void drive(String line) throws Exception {
        // DaemonLauncher appends each such line to the phone's call lines, which its follower then
        // runs as a step; the flush makes the line reach the daemon before the test waits on it.
        daemon.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        daemon.getOutputStream().flush();
    }

    @Test
    public void h_aCallDrivenAtTheStartIsRecordedAndTheAppWoken() throws Exception {
        assertEquals("MODE 1", ask('E', 1));
        drive("ring 5550100");
        drive("offhook");
        String started = woken("act=com.lormevan.jemrec.CALL_STARTED", "token=" + TOKEN, "incoming=true");
        // Takes the value after name= in the intent line.
        String name = started.replaceAll(".* name=(\\S+).*", "$1");
        assertTrue(started, name.matches("jemrec_rec_\\d+_in\\.dat"));
        // The self-test is refused while a call is recorded: no reply at all.
        assertEquals(0, all(open(TOKEN, 'R', new byte[0])).length);
        // Gives the recording 1.5 s of the call's sound before the other end hangs up.
        Thread.sleep(1500);
        drive("idle");
        woken("act=com.lormevan.jemrec.CALL_ENDED", "name=" + name);
        assertEquals(name + "\nend 1", ask('L', new byte[0]));
        DataInputStream fetched = new DataInputStream(open(TOKEN, 'F', name(name)).getInputStream());
        // The fetch's leading length is the recording's size on disk.
        assertEquals(new File(folder, name).length(), fetched.readLong());
        assertEquals("OK", ask('D', name(name)));
    }

    @Test
    public void z_quitEndsTheDaemon() throws Exception {
        assertEquals("BYE", ask('Q', new byte[0]));
        // The daemon exits within 20 s of BYE, so stop() finds it no longer alive.
        assertTrue(daemon.waitFor(20, TimeUnit.SECONDS));
    }
}
