/*
 * Implements AnswerMachine.Effects by turning each request of the machine into a platform call. It
 * uses the elapsed-realtime clock and a main-thread Handler for timers, TelecomManager to accept
 * and end calls, AudioManager for the audio mode, call path and microphone mute, and the shared
 * greeting player. Apart from the four injected services, the state it reads and writes lives in
 * static fields of Answering, Calls, CallWatch and AnswerTest. Greeting player callbacks are
 * reposted to the main handler, where a sequence number drops any that belong to an earlier
 * greeting. While the machine is testing, several effects also record readings into AnswerTest.
 */
package com.lormevan.jemrec.shell;

import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.ixdelin.scrcpy.util.Ln;

import java.io.File;
import java.io.FileOutputStream;

/** Where AnswerMachine's decisions meet the world: clocks, telecom, the microphone, the greeting player. */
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
        // Elapsed realtime counts from boot and keeps counting through deep sleep, so timings are
        // not moved by wall-clock changes.
        return SystemClock.elapsedRealtime();
    }

    @Override
    public Object schedule(Runnable action, long afterMs) {
        // The Runnable itself serves as the token, so cancel can hand it straight to
        // removeCallbacks; that removes every pending post of the same Runnable object, not just
        // the latest.
        mainHandler.postDelayed(action, afterMs);
        return action;
    }

    @Override
    public void cancel(Object token) {
        // The token must be one returned by schedule; any other object fails the cast with
        // ClassCastException.
        mainHandler.removeCallbacks((Runnable) token);
    }

    @Override
    public boolean callUp() {
        // The static field is read once, so the null check and the call use the same instance.
        CallWatch cw = CallWatch.callWatch;
        return cw != null && cw.phoneCallUp();
    }

    @Override
    public boolean otherAppCallUp() {
        // A VoIP app already recorded in Calls counts as a call without asking the audio system.
        if (Calls.callVoipApp != null) {
            return true;
        }
        try {
            // Voip.someoneInCall is consulted only when the mode is not MODE_IN_COMMUNICATION.
            return callAudio.getMode() == AudioManager.MODE_IN_COMMUNICATION
                    || Voip.someoneInCall(callAudio);
        } catch (Throwable ex) {
            Ln.w("answer: could not tell whether another app is in a call: " + ex);
            return true; // cannot tell: taken as a call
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

    @Override
    public boolean answer() {
        // Without the ability to mute, the call is left ringing and false tells the machine it was
        // not taken.
        if (!Answering.muteReady) {
            Ln.w("answer: the microphone cannot be muted from here; not answering");
            return false;
        }
        try {
            // Any exception here, such as a SecurityException without the answer permission, also
            // yields false.
            telecom.acceptRingingCall();
            return true;
        } catch (Throwable ex) {
            Ln.e("answer: acceptRingingCall failed", ex);
            return false;
        }
    }

    @Override
    public void hangUp() {
        try {
            // endCall's boolean result is only logged, and a throw is logged and swallowed, so the
            // machine never learns whether the hang-up worked.
            Ln.i("answer: endCall -> " + telecom.endCall());
        } catch (Throwable ex) {
            Ln.e("answer: endCall failed", ex);
        }
    }

    @Override
    public boolean audioInCall() {
        // Stricter than callAudioUp: only MODE_IN_CALL counts here, with no mixer check.
        return callAudio.getMode() == AudioManager.MODE_IN_CALL;
    }

    @Override
    public boolean callAudioUp() {
        int mode = callAudio.getMode();
        // Accepts MODE_IN_CALL, or any mode that Checks judges to carry the phone call through the
        // mixer at this SDK level.
        return mode == AudioManager.MODE_IN_CALL
                || Checks.phoneCallInMixer(mode, Build.VERSION.SDK_INT);
    }

    @Override
    public int callPath() {
        // playGreeting reads this value as 2 for the mixer, 1 for the call's voice path and
        // anything else as no call mode.
        return Checks.phoneCallPath(callAudio.getMode(), Build.VERSION.SDK_INT);
    }

    @Override
    public Boolean phoneCallOnMixer(long awake) {
        Boolean appCall = Checks.machineSeesAppCall(Platform.appCallOfItsOwn(100L, awake));
        // Three outcomes: null when it cannot be told whether an app holds a call of its own,
        // false when one is seen, and otherwise true unless telecom answers FALSE; TRUE and null
        // from telecom both give true.
        if (appCall == null) {
            return null;
        }
        if (appCall) {
            return false;
        }
        // Telecom's null is "cannot tell" and does not rule the phone call out.
        Boolean telecomHeard = Platform.phoneCallInTelecom();
        return !Boolean.FALSE.equals(telecomHeard);
    }

    @Override
    public void setMuted(boolean muted) {
        if (muted) {
            try {
                // Left before the mute lands, so a crash while muted leaves the marker behind.
                new FileOutputStream(Paths.MUTE_MARKER).close();
            } catch (Throwable ex) {
                Ln.e("answer: could not leave the mute marker", ex);
            }
        }
        // The mute is still attempted when the marker could not be written.
        try {
            callAudio.setMicrophoneMute(muted);
            // The marker is deleted only after the unmute call returned without throwing, so a
            // failed unmute leaves it in place.
            if (!muted) {
                Paths.MUTE_MARKER.delete();
            }
            AnswerMachine am = Answering.answerMachine;
            // In a test, records whether the mute really held, read back as 1 or 0.
            if (muted && am != null && am.testing()) {
                AnswerTest.testMuteHeld = callAudio.isMicrophoneMute() ? 1 : 0;
            }
            // The log shows the state read back from AudioManager, not the one requested.
            Ln.i("answer: microphone " + (muted ? "muted" : "unmuted") + " -> "
                    + callAudio.isMicrophoneMute());
        } catch (Throwable ex) {
            Ln.e("answer: could not " + (muted ? "mute" : "unmute") + " the microphone", ex);
        }
    }

    @Override
    public boolean muted() {
        return callAudio.isMicrophoneMute();
    }

    @Override
    public void playGreeting(boolean keepMicQuiet, int pathNow) {
        AnswerMachine am = Answering.answerMachine;
        // With no machine, nothing plays and no callbacks follow.
        if (am == null) {
            return;
        }
        // When the call runs through the mixer (path 2) the route is forced to "screening";
        // otherwise the configured route is used.
        String route = CallDecisions.greetingRoute(Answering.answerSettings.route, pathNow);
        Ln.i("answer: the greeting on route " + route + " ("
                + (pathNow == 2 ? "the call is through the mixer"
                : pathNow == 1 ? "the call's voice path" : "no call mode") + ")");
        // The arming and the greeting number are captured now and handed to the later test checks.
        long armingNow = AnswerTest.testArming;
        // Each callback below compares this number with the current one and does nothing if
        // another greeting has started since; for example, a late done() from greeting 3 is
        // dropped once greeting 4 has begun.
        int greeting = ++Answering.greetingSeq;
        if (am.testing()) {
            // Keeps the test's mixer reading once it has been checked; otherwise derives it from
            // the path: 2 gives 1, 1 gives 0, anything else gives -1.
            AnswerTest.testMixer = CallDecisions.mixerAsGreetingBegins(AnswerTest.testChecked,
                AnswerTest.testMixer, pathNow);
        }
        Answering.greetingPlayer.play(callAudio, route, keepMicQuiet, Greeting.FILE,
                new GreetingPlayer.Listener() {
                    @Override
                    public void checkToneDone() {
                        // Posting runs every AnswerMachine callback on the main handler's thread,
                        // the same one that runs scheduled actions.
                        mainHandler.post(() -> {
                            if (greeting != Answering.greetingSeq) {
                                return;
                            }
                            am.checkToneDone();
                        });
                    }

                    @Override
                    public void done(long realMs, long audioMs) {
                        mainHandler.post(() -> {
                            if (greeting != Answering.greetingSeq) {
                                return;
                            }
                            if (am.testing()) {
                                AnswerTest.testRealMs = realMs;
                                AnswerTest.testAudioMs = audioMs;
                                AnswerTest.testPlayed = 1;
                            }
                            am.greetingDone();
                        });
                    }

                    @Override
                    public void failed() {
                        mainHandler.post(() -> {
                            if (greeting != Answering.greetingSeq) {
                                return;
                            }
                            boolean testing = am.testing();
                            // greetingFailed is evaluated first, so it always runs; the test
                            // fields change only when it returns true during a test.
                            if (am.greetingFailed() && testing) {
                                AnswerTest.testPlayed = 0;
                                AnswerTest.testMixer = CallDecisions.mixerOf(pathNow);
                                AnswerTest.checkFailedGreeting(armingNow, greeting, pathNow);
                            }
                        });
                    }

                    @Override
                    public void interrupted() {
                        mainHandler.post(() -> {
                            if (greeting != Answering.greetingSeq) {
                                return;
                            }
                            am.greetingInterrupted();
                        });
                    }
                });
        if (am.testing()) {
            // In a test, the route is checked three seconds after playing starts, using the values
            // captured above.
            mainHandler.postDelayed(() -> AnswerTest.checkTestRoute(armingNow, greeting, route, pathNow), 3000L);
        }
    }

    @Override
    public void stopGreeting() {
        Answering.greetingPlayer.stop();
    }

    @Override
    public boolean greetingLoud() {
        // The player is asked only when Answering.ownSideSounds is set; otherwise the greeting
        // never counts as loud.
        return Answering.ownSideSounds && Answering.greetingPlayer.loudNow();
    }

    @Override
    public void messageStarted() {
        // Computed once and used both for the test fields and as the wake's boolean "test" extra.
        boolean test = Answering.answerMachine != null && Answering.answerMachine.testing();
        if (test) {
            AnswerTest.testState = "running";
            try {
                AnswerTest.testVoice = phone.getVoiceNetworkType();
            } catch (Throwable ignored) {
                // A failed read is recorded as -1.
                AnswerTest.testVoice = -1;
            }
        }
        Wakes.wake("com.lormevan.jemrec.MESSAGE_STARTED", true, "", null,
            "--ez", "test", String.valueOf(test));
    }

    @Override
    public void callTaken() {
        AnswerMachine am = Answering.answerMachine;
        // The message is split off only in on-demand mode, outside a test, and only when a machine
        // exists.
        boolean splitIn = am != null
            && CallDecisions.splitsOffMessage(Calls.recordingMode, am.testing());
        if (splitIn) {
            // Split off the caller's thread.
            AnswerMachine.Outcome taken = am.messageSoFar();
            new Thread(() -> Calls.splitOffMessage(taken), "jemrec-split").start();
            // Returning here means no MESSAGE_TAKEN wake is sent for a split message.
            return;
        }
        Wakes.wake("com.lormevan.jemrec.MESSAGE_TAKEN", true, "", null);
    }

    @Override
    public void log(String line) {
        Ln.i(line);
    }
}
