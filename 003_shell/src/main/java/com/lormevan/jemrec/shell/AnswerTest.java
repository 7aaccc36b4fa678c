/*
 * Supports an answering-machine test call: it decides whether a test number may be an emergency
 * number and, on background threads, reads the audio output dump, the telecom dump and the voice
 * network type after a greeting starts or fails. Each reading is written to the volatile test
 * fields only on the main handler, and only while CallDecisions.greetingCheckApplies still matches
 * the arming time and greeting sequence captured when the check was set up. readingsInFlight
 * counts reading threads whose results have not yet landed.
 */
package com.lormevan.jemrec.shell;

import android.os.Handler;
import android.telephony.TelephonyManager;

import com.ixdelin.scrcpy.util.Ln;

import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

final class AnswerTest {
    static final long EMERGENCY_CHECK_MS = 2000L;
    static final long GREETING_ROUTE_CHECK_MS = 3000L;
    static final int TONE_CHUNKS = 8;
    static final double TONE_MIN_SHARE = 0.5;
    // -50 dBFS on a 16-bit scale
    static final double TONE_MIN_RMS = Math.pow(10d, -2.5) * 32768d;
    static final long TEST_INCOMING_WINDOW_MS = 180_000L;
    static final long TEST_OUTGOING_WINDOW_MS = 15_000L;

    private AnswerTest() {
    }

    /**
     * Errs toward true: no telephony, no answer within EMERGENCY_CHECK_MS (2 s), or any error all
     * treat the number as possibly an emergency one.
     */
    static boolean mayBeEmergencyNumber(String number) {
        TelephonyManager phone = Platform.phone;
        if (phone == null) {
            Ln.w("answer: could not tell whether the test's number is an emergency number: no telephony");
            return true;
        }
        try {
            return Hop.inTime("jemrec-emergency-check", () -> phone.isEmergencyNumber(number), EMERGENCY_CHECK_MS);
        } catch (TimeoutException e) {
            Ln.w("answer: could not tell whether the test's number is an emergency number: no answer in "
                    + (EMERGENCY_CHECK_MS / 1000) + " s");
            return true;
        } catch (Throwable e) {
            Ln.w("answer: could not tell whether the test's number is an emergency number: " + e);
            return true;
        }
    }

    /**
     * Raised before each reading thread starts and lowered through landed(), which posts the
     * decrement to the main handler after the thread's own readings were posted, so it drops after
     * those readings run.
     */
    static final AtomicInteger readingsInFlight = new AtomicInteger();


    static volatile long testArming;
    static volatile String testState = "none";
    static volatile int testRoute = -1;
    static volatile int testMuteHeld = -1;
    static volatile int testVoice = -1;
    static volatile int testWifi = -1;
    static volatile int testMixer = -1;
    static volatile boolean testChecked;
    static volatile long testRealMs;
    static volatile long testAudioMs;
    static volatile int testPlayed = -1;
    static volatile int testToneRun;
    static volatile int testToneBest;

    static void checkTestRoute(long testSeq, int seq, String asked, int state) {
        if (!applies(testSeq, seq)) {
            return;
        }
        // The output reading is kept in testRoute only when the music route was asked for; for any
        // other route testRoute becomes -1.
        final boolean inProbe = AnswerSettings.ROUTE_MUSIC.equals(asked);
        readingsInFlight.incrementAndGet();
        new Thread(() -> {
            try {
                int music = Checks.trackOutput(Shell.dump("media.audio_flinger"), android.os.Process.myPid());
                Ln.i("answer: test greeting on the in-call music output: " + words(music));
                keep(testSeq, seq, () -> testRoute = inProbe ? music : -1);
                readCall(testSeq, seq, state);
            } finally {
                landed();
            }
        }, "jemrec-route-check").start();
    }

    static void checkFailedGreeting(long testSeq, int seq, int state) {
        if (!applies(testSeq, seq)) {
            return;
        }
        readingsInFlight.incrementAndGet();
        new Thread(() -> {
            try {
                readCall(testSeq, seq, state);
            } finally {
                landed();
            }
        }, "jemrec-failed-check").start();
    }

    private static void readCall(long testSeq, int seq, int state) {
        int wifi = Checks.callOnWifi(Shell.dump("telecom"));
        Ln.i("answer: test call on Wi-Fi: " + words(wifi));
        int voice = voiceNow();
        // The Wi-Fi and voice readings pass through CallDecisions.wifiAfter and voiceAfter
        // together with the earlier values, and testChecked marks that a call reading has landed.
        keep(testSeq, seq, () -> {
            testWifi = CallDecisions.wifiAfter(testWifi, wifi);
            testVoice = CallDecisions.voiceAfter(testVoice, voice);
            testMixer = CallDecisions.mixerOf(state);
            testChecked = true;
        });
    }

    private static int voiceNow() {
        TelephonyManager phone = Platform.phone;
        if (phone == null) {
            return -1;
        }
        try {
            return phone.getVoiceNetworkType();
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * Checked before a thread is started, using the live testing and cut state; keep checks again
     * on the main thread with testing taken as true.
     */
    private static boolean applies(long testSeq, int seq) {
        AnswerMachine m = Answering.answerMachine;
        return CallDecisions.greetingCheckApplies(testArming, testSeq, Answering.greetingSeq, seq,
                m != null && m.testing(), m != null && m.cutUnderWay());
    }

    private static void landed() {
        Handler main = Platform.mainHandler;
        // With no main handler, or a refused post, the count is lowered right here so it cannot
        // stay raised.
        if (main == null || !main.post(readingsInFlight::decrementAndGet)) {
            readingsInFlight.decrementAndGet();
        }
    }

    private static void keep(long testSeq, int seq, Runnable reading) {
        Handler main = Platform.mainHandler;
        // Without a main handler the reading is dropped.
        if (main != null) {
            main.post(() -> {
                AnswerMachine m = Answering.answerMachine;
                if (CallDecisions.greetingCheckApplies(testArming, testSeq, Answering.greetingSeq, seq, true,
                        m != null && m.cutUnderWay())) {
                    reading.run();
                }
            });
        }
    }

    private static String words(int reading) {
        return reading == 1 ? "yes" : reading == 0 ? "no" : "cannot tell";
    }

}
