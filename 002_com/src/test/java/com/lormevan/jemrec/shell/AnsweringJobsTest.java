package com.lormevan.jemrec.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telecom.TelecomManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import com.ixdelin.scrcpy.FakeContext;

import stubs.robolectric.CallNetwork;
import stubs.robolectric.Carrier;
import stubs.robolectric.CallUplink;

/** The answering machine's jobs as the app sends them: each command over a loopback socket with the
 *  token's handshake, served by the daemon's own LoopbackServer; calls ring, are answered and end
 *  through the telephony, telecom and audio shadows and the stand-ins for the call network, the
 *  carrier and the call's audio output. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {CallNetwork.class, Carrier.class, CallUplink.Track.class, CallUplink.Manager.class})
public class AnsweringJobsTest {
    static final String TOKEN = "5eed0f7e57";

    AudioManager audio;

    @Before
    public void watchCalls() {
        Paths.FOLDER.mkdirs();
        // Each test is a fresh daemon on this test's phone.
        ReflectionHelpers.setStaticField(FakeContext.class, "instance", null);
        audio = (AudioManager) FakeContext.get().getSystemService(Context.AUDIO_SERVICE);
        CallUplink.install(audio);
        CallWatch.startCallWatcher(TOKEN);
    }

    @After
    public void clear() throws Exception {
        if (CallNetwork.hangUp()) idle(CallStates.END_CHECK_MS + 500);
        ShadowAudioRecord.clearSource();
        Greeting.FILE.delete();
        Greeting.TAKE.delete();
        Answering.answerSettings = AnswerSettings.OFF;
        // The daemon lives on in this sandbox: no machine waits for a message, and this test's call watch goes.
        Answering.answerMachine = null;
        if (CallWatch.callWatch != null) RecordTest.phone().unregisterTelephonyCallback(CallWatch.callWatch);
        for (File left : Paths.FOLDER.listFiles((dir, name) -> name.startsWith("jemrec_rec_"))) left.delete();
    }

    /** One command as the app sends it: the handshake with the token, the command byte and its
     *  payload; the daemon serves the connection on this thread, the main looper's. */
    static byte[] send(int command, byte[] payload) throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket app = new Socket(server.getInetAddress(), server.getLocalPort());
             Socket daemon = server.accept()) {
            FutureTask<byte[]> appSide = new FutureTask<>(() -> {
                byte[] nonce = new byte[16];
                new SecureRandom().nextBytes(nonce);
                OutputStream out = app.getOutputStream();
                out.write('A');
                out.write(nonce);
                DataInputStream in = new DataInputStream(app.getInputStream());
                byte[] theirs = new byte[16], proof = new byte[32];
                in.readFully(theirs);
                in.readFully(proof);
                assertArrayEquals(JobsTest.mac(TOKEN, "jemrec-daemon", nonce, theirs), proof);
                out.write(JobsTest.mac(TOKEN, "jemrec-client", nonce, theirs));
                out.write(command);
                out.write(payload);
                return in.readAllBytes();
            });
            new Thread(appSide).start();
            LoopbackServer.serve(daemon, TOKEN);
            return appSide.get(20, TimeUnit.SECONDS);
        }
    }

    static String ask(int command, byte[] payload) throws Exception {
        return new String(send(command, payload), StandardCharsets.UTF_8).trim();
    }

    static String ask(int command, int... bytes) throws Exception {
        byte[] payload = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) payload[i] = (byte) bytes[i];
        return ask(command, payload);
    }

    /** 'G' 'P': a greeting of that many ms of 48 kHz mono sound, as the app uploads it. */
    static byte[] greeting(int ms) {
        ByteBuffer pcm = ByteBuffer.allocate(ms * 96).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < ms * 48; i++) pcm.putShort((short) (6000 * Math.sin(2 * Math.PI * 300 * i / 48000.0)));
        return ByteBuffer.allocate(5 + pcm.capacity()).put((byte) 'P').putInt(pcm.capacity()).put(pcm.array()).array();
    }

    /** Runs the main looper for that long, giving the greeting's and the recording's threads time. */
    static void idle(long ms) throws InterruptedException {
        long done = 0;
        do {
            long step = Math.min(100, ms - done);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            Thread.sleep(10);
            done += step;
        } while (done < ms);
    }

    static AnswerMachine.State state() {
        return Answering.answerMachine.state();
    }

    /** Waits until the machine is in that state, giving the greeting time to play. */
    static void until(AnswerMachine.State wanted) throws InterruptedException {
        for (int i = 0; i < 100 && state() != wanted; i++) idle(100);
        assertEquals(wanted, state());
    }

    static String[] listing() throws Exception {
        return ask('L').split("\n");
    }

    /** Settings and a greeting as the app pushes them, then a call that rings and the go-ahead;
     *  the machine answers, mutes and plays the greeting. */
    void ringAndGoAhead(String route) throws Exception {
        assertEquals("GREETING 48000", ask('G', greeting(500)));
        assertEquals("ANSWER 1,30," + route, ask('N', JobsTest.name("1,30," + route)));
        CallNetwork.ring();
        idle(0);
        assertEquals("GO ARMED", ask('Y', ByteBuffer.allocate(12).putInt(3000).putLong(SystemClock.elapsedRealtime()).array()));
        idle(2900);
        assertEquals(AnswerMachine.State.ARMED, state());
        until(AnswerMachine.State.MESSAGE);
        assertTrue(audio.isMicrophoneMute());
    }

    @Test
    public void aGoAheadAnswersGreetsAndKeepsTheMessage() throws Exception {
        ringAndGoAhead(AnswerSettings.ROUTE_MUSIC);
        CallNetwork.hangUp();
        idle(CallStates.END_CHECK_MS + 500);
        assertEquals(AnswerMachine.State.IDLE, state());
        assertFalse(audio.isMicrophoneMute());
        String[] list = listing();
        assertEquals("end 1", list[1]);
        assertTrue(list[0], list[0].matches("jemrec_rec_\\d+_msg\\d+_in\\.dat"));
        assertEquals("OK", ask('D', JobsTest.name(list[0])));
    }

    @Test
    public void handOverLetsTheUserTalkOrHangsUp() throws Exception {
        ringAndGoAhead(AnswerSettings.ROUTE_MUSIC);
        assertEquals("HAND TALKING", ask('H', 'T'));
        assertFalse(audio.isMicrophoneMute());
        CallNetwork.hangUp();
        idle(CallStates.END_CHECK_MS + 500);

        // This time the greeting goes by the screening route, the call's uplink injection.
        ringAndGoAhead(AnswerSettings.ROUTE_SCREENING);
        assertEquals("HAND MESSAGE", ask('H', 'H'));
        idle(CallStates.END_CHECK_MS + 500);
        assertEquals(AnswerMachine.State.IDLE, state());
        assertFalse(audio.isMicrophoneMute());
        assertEquals("HAND IDLE", ask('H', 'H'));
    }

    /** The microphone as the take hears it: a second of a tone, then silence. */
    static final class Voice implements ShadowAudioRecord.AudioRecordSource {
        int given;

        @Override
        public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
            ByteBuffer out = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
            int frames = size / 2;
            for (int i = 0; i < frames; i++, given++) {
                out.putShort(2 * i, given < 48000 ? (short) (8000 * Math.sin(2 * Math.PI * 440 * given / 48000.0)) : 0);
            }
            try { Thread.sleep(frames / 48); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            return frames * 2;
        }
    }

    @Test
    public void aGreetingIsStoredDeletedTakenFromTheMicAndSentBack() throws Exception {
        assertEquals("GREETING 0", ask('G', 'Q'));
        assertEquals("GREETING 96000", ask('G', greeting(1000)));
        assertEquals("GREETING 96000", ask('G', 'Q'));
        assertEquals("GREETING 0", ask('G', 'D'));
        assertEquals("GREETING 0", ask('G', 'Q'));

        ShadowAudioRecord.setSource(new Voice());
        assertEquals("TAKE recording", ask('G', 'R'));
        assertEquals("TAKE busy", ask('G', 'R'));
        Thread.sleep(300);
        String stopped = ask('G', 'S');
        long length = Long.parseLong(stopped.substring("TAKE ".length()));
        assertTrue(stopped, length > 0 && length % 2 == 0);
        DataInputStream back = new DataInputStream(new java.io.ByteArrayInputStream(send('G', new byte[] {'T'})));
        byte[] take = new byte[back.readInt()];
        back.readFully(take);
        assertEquals(length, take.length);
        assertArrayEquals(Files.readAllBytes(Greeting.TAKE.toPath()), take);
        assertTrue("the take holds the voice", Math.abs(ByteBuffer.wrap(take).order(ByteOrder.LITTLE_ENDIAN).getShort(2 * 24)) > 1000);

        CallNetwork.ring();
        // The user answers.
        ((TelecomManager) FakeContext.get().getSystemService(Context.TELECOM_SERVICE)).acceptRingingCall();
        idle(100);
        assertEquals("TAKE call", ask('G', 'R'));
    }

    @Test
    public void checksAndATestCall() throws Exception {
        String diag = ask('X', 'C');
        assertTrue(diag, diag.startsWith("DIAG 1 perms=") && diag.contains(" screening=1 greeting=0 route=music sdk=35 "));
        String sims = ask('X', 'P');
        assertTrue(sims, sims.startsWith("SIMS default="));
        assertEquals("FWD error bad-seconds", ask('X', 'S', 4));
        Carrier.forwardUnanswered(null, 0);
        assertEquals("FWD off", ask('X', 'F'));
        assertEquals("FWD unchanged off", ask('X', 'S', 30));
        Carrier.forwardUnanswered("+15550100", 20);
        assertEquals("FWD on 20", ask('X', 'F'));
        assertEquals("FWD set on 30", ask('X', 'S', 30));
        assertEquals("FWD on 30", ask('X', 'F'));

        byte[] incomingTest = ByteBuffer.allocate(2 + 2 + 8).put((byte) 'A').put((byte) 1).putShort((short) 0).putLong(1234).array();
        assertEquals("TEST no-greeting", ask('X', incomingTest));
        ask('G', greeting(500));
        assertEquals("TEST armed", ask('X', incomingTest));
        String armed = ask('X', 'R');
        assertTrue(armed, armed.startsWith("RESULT 1 state=armed "));
        CallNetwork.ring();
        idle(AnswerMachine.TEST_ANSWER_MS);
        until(AnswerMachine.State.MESSAGE);
        String running = ask('X', 'R');
        assertTrue(running, running.startsWith("RESULT 1 state=running ") && running.contains(" played=1 arming=1234 "));
        CallNetwork.hangUp();
        idle(CallStates.END_CHECK_MS + 500);
        String done = ask('X', 'R');
        assertTrue(done, done.startsWith("RESULT 1 state=done "));
        // A dialled test takes only a number that dials as a call, not a service code.
        byte[] serviceCode = ByteBuffer.allocate(2 + 2 + 3 + 8).put((byte) 'A').put((byte) 0).put(JobsTest.name("12#")).putLong(1).array();
        assertEquals("TEST bad-number", ask('X', serviceCode));
        assertEquals("end 0", ask('L'));
    }
}
