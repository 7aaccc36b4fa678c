/*
 * Carries out the side effects an AnswerMachine asks for on a real device: timing through
 * SystemClock and a main-thread Handler, call and audio-mode queries, answering and ending calls
 * through TelecomManager, microphone muting, greeting playback and wake-up broadcasts. Scheduling
 * returns the Runnable itself as the handle, so cancel only works with a handle that schedule
 * returned. Greeting callbacks from the player are reposted to the main handler and dropped once a
 * newer greeting has bumped Answering.greetingSeq. Shared state lives in static fields of
 * Answering, AnswerTest, Calls and CallWatch, which several methods read and write.
 */
package com.lormevan.jemrec.shell;

import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.ixdelin.scrcpy.util.Ln;

import java.io.FileOutputStream;

final class AnswerEffects implements AnswerMachine.Effects {
    private final Handler mainHandler;
    private final AudioManager callAudio;
    private final TelecomManager telecom;
    private final TelephonyManager phone;

    AnswerEffects(Handler mainHandler, AudioManager callAudio, TelecomManager telecom, TelephonyManager phone) {
        this.mainHandler = mainHandler;
        this.callAudio = callAudio;
        this.telecom = telecom;
        this.phone = phone;
    }

    @Override
    public long now() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * The handle is the task itself, so removeCallbacks in cancel drops every pending post of that
     * same Runnable object.
     */
    @Override
    public Object schedule(Runnable task, long delayMs) {
        mainHandler.postDelayed(task, delayMs);
        return task;
    }

    @Override
    public void cancel(Object handle) {
        mainHandler.removeCallbacks((Runnable) handle);
    }

    @Override
    public boolean callUp() {
        CallWatch watch = CallWatch.callWatch;
        return watch != null && watch.phoneCallUp();
    }

    /**
     * Errs toward true: a known VoIP app, a communication audio mode, another app found in a call,
     * or an exception while asking all count as another app being in a call.
     */
    @Override
    public boolean otherAppCallUp() {
        String voipApp = Calls.callVoipApp;
        if (voipApp != null) {
            return true;
        }
        try {
            return callAudio.getMode() == AudioManager.MODE_IN_COMMUNICATION || Voip.someoneInCall(callAudio);
        } catch (Throwable e) {
            Ln.w("answer: could not tell whether another app is in a call: " + e);
            return true;
        }
    }

    @Override
    public boolean emergencyCallback() {
        return Platform.emergencyCallbackMode(phone);
    }

    @Override
    public boolean greetingPresent() {
        return Greeting.present();
    }

    /**
     * Refuses to answer unless Answering.muteReady is set, so a call is not picked up when the
     * microphone cannot be muted from here; a Telecom failure is logged and reported as false.
     */
    @Override
    public boolean answer() {
        if (!Answering.muteReady) {
            Ln.w("answer: the microphone cannot be muted from here; not answering");
            return false;
        }
        try {
            telecom.acceptRingingCall();
            return true;
        } catch (Throwable e) {
            Ln.e("answer: acceptRingingCall failed", e);
            return false;
        }
    }

    /**
     * The boolean that endCall returns is only logged and errors are swallowed, so the caller gets
     * no sign that the call stayed up.
     */
    @Override
    public void hangUp() {
        try {
            Ln.i("answer: endCall -> " + telecom.endCall());
        } catch (Throwable e) {
            Ln.e("answer: endCall failed", e);
        }
    }

    @Override
    public boolean audioInCall() {
        return callAudio.getMode() == AudioManager.MODE_IN_CALL;
    }

    /**
     * Counts call audio as up in MODE_IN_CALL, or when Checks judges that the mode and SDK level
     * mean the phone call runs through the mixer.
     */
    @Override
    public boolean callAudioUp() {
        int mode = callAudio.getMode();
        return mode == AudioManager.MODE_IN_CALL
                || Checks.phoneCallInMixer(mode, Build.VERSION.SDK_INT);
    }

    @Override
    public int callPath() {
        return Checks.phoneCallPath(callAudio.getMode(), Build.VERSION.SDK_INT);
    }

    /**
     * Platform answers with tri-state Booleans, and null (unknown) passes both tests, so the
     * result is false only when an app call of its own is confirmed or Telecom confirms the phone
     * call is not there.
     */
    @Override
    public boolean phoneCallOnMixer() {
        return !Boolean.TRUE.equals(Platform.appCallOfItsOwn())
                && !Boolean.FALSE.equals(Platform.phoneCallInTelecom());
    }

    /**
     * When muting, the marker file is created before the microphone is muted, so a run that dies
     * in between still leaves the marker that Answering.giveBackStaleMute uses to unmute later;
     * when unmuting, the marker is deleted only after setMicrophoneMute has returned.
     */
    @Override
    public void setMuted(boolean muted) {
        if (muted) {
            try {
                new FileOutputStream(Paths.MUTE_MARKER).close();
            } catch (Throwable e) {
                Ln.e("answer: could not leave the mute marker", e);
            }
        }
        try {
            callAudio.setMicrophoneMute(muted);
            if (!muted) {
                Paths.MUTE_MARKER.delete();
            }
            AnswerMachine m = Answering.answerMachine;
            // During a test this records whether the mute actually held: 1 if the microphone now
            // reads muted, 0 otherwise.
            if (muted && m != null && m.testing()) {
                AnswerTest.testMuteHeld = callAudio.isMicrophoneMute() ? 1 : 0;
            }
            Ln.i("answer: microphone " + (muted ? "muted" : "unmuted")
                    + " -> " + callAudio.isMicrophoneMute());
        } catch (Throwable e) {
            Ln.e("answer: could not " + (muted ? "mute" : "unmute") + " the microphone", e);
        }
    }

    @Override
    public boolean muted() {
        return callAudio.isMicrophoneMute();
    }

    @Override
    public void playGreeting(boolean onInCallAudio, int mixerPos) {
        AnswerMachine m = Answering.answerMachine;
        if (m == null) {
            return;
        }
        String route = CallDecisions.greetingRoute(Answering.answerSettings.route, mixerPos);
        Ln.i("answer: the greeting on route " + route + " ("
                + (mixerPos == 2 ? "the call is through the mixer"
                : mixerPos == 1 ? "the call's voice path" : "no call mode") + ")");
        // The arming time and the new sequence number are captured so that late callbacks and
        // checks can tell whether they still belong to this greeting.
        long armed = AnswerTest.testArming;
        int playAt = Answering.greetingSeq + 1;
        Answering.greetingSeq = playAt;
        if (m.testing()) {
            AnswerTest.testMixer = CallDecisions.mixerAsGreetingBegins(
                    AnswerTest.testChecked, AnswerTest.testMixer, mixerPos);
        }
        Answering.greetingPlayer.play(callAudio, route, onInCallAudio, Greeting.FILE, new GreetingPlayer.Listener() {
            @Override
            public void checkToneDone() {
                mainHandler.post(() -> {
                    if (playAt == Answering.greetingSeq) {
                        m.checkToneDone();
                    }
                });
            }

            @Override
            public void done(long realMs, long audioMs) {
                mainHandler.post(() -> {
                    if (playAt != Answering.greetingSeq) {
                        return;
                    }
                    if (m.testing()) {
                        AnswerTest.testRealMs = realMs;
                        AnswerTest.testAudioMs = audioMs;
                        AnswerTest.testPlayed = 1;
                    }
                    m.greetingDone();
                });
            }

            @Override
            public void failed() {
                mainHandler.post(() -> {
                    if (playAt != Answering.greetingSeq) {
                        return;
                    }
                    // testing() is read before greetingFailed() is called, so the later check sees
                    // the state as it was when the failure arrived; the test readings are reset
                    // only when greetingFailed returns true.
                    boolean wasTesting = m.testing();
                    if (m.greetingFailed() && wasTesting) {
                        AnswerTest.testPlayed = 0;
                        AnswerTest.testMixer = CallDecisions.mixerOf(mixerPos);
                        AnswerTest.checkFailedGreeting(armed, playAt, mixerPos);
                    }
                });
            }

            @Override
            public void interrupted() {
                mainHandler.post(() -> {
                    if (playAt == Answering.greetingSeq) {
                        m.greetingInterrupted();
                    }
                });
            }
        });
        // In a test the route check runs GREETING_ROUTE_CHECK_MS (3 s) after playback starts,
        // carrying armed and playAt so that it is skipped if another greeting or test has begun.
        if (m.testing()) {
            mainHandler.postDelayed(() -> AnswerTest.checkTestRoute(armed, playAt, route, mixerPos),
                    AnswerTest.GREETING_ROUTE_CHECK_MS);
        }
    }

    @Override
    public void stopGreeting() {
        Answering.greetingPlayer.stop();
    }

    @Override
    public boolean greetingLoud() {
        // Loud only while the last captured chunk had sound on channel 0 (ownSideSounds, set in
        // Answering.onChunk) and the player also reports being loud.
        return Answering.ownSideSounds && Answering.greetingPlayer.loudNow();
    }

    @Override
    public void messageStarted() {
        AnswerMachine m = Answering.answerMachine;
        boolean testing = m != null && m.testing();
        if (testing) {
            AnswerTest.testState = "running";
            try {
                AnswerTest.testVoice = phone.getVoiceNetworkType();
            } catch (Throwable e) {
                AnswerTest.testVoice = -1;
            }
        }
        // The broadcast carries a boolean extra named test that tells the app whether this message
        // belongs to a test.
        Wakes.wake("com.lormevan.jemrec.MESSAGE_STARTED", true, "",
                null, "--ez", "test", String.valueOf(testing));
    }

    @Override
    public void callTaken() {
        AnswerMachine m = Answering.answerMachine;
        // When CallDecisions says the recording mode and test state call for it, the message so
        // far is split off on its own thread so the main thread is not held up; otherwise the app
        // is only woken with MESSAGE_TAKEN.
        if (m != null && CallDecisions.splitsOffMessage(Calls.recordingMode, m.testing())) {
            AnswerMachine.Outcome outcome = m.messageSoFar();
            Thread move = new Thread(() -> Calls.splitOffMessage(outcome), "jemrec-split");
            move.start();
        } else {
            Wakes.wake("com.lormevan.jemrec.MESSAGE_TAKEN", true, "", null);
        }
    }

    @Override
    public void log(String line) {
        Ln.i(line);
    }
}
