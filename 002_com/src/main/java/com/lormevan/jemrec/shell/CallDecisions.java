package com.lormevan.jemrec.shell;

/** Decisions about starts, skips, splits, endings and the answer machine's test, kept free of state. */
final class CallDecisions {
    private CallDecisions() {}

    /** Recording modes. */
    static final int MODE_OFF = 0;
    static final int MODE_AUTOMATIC = 1;
    static final int MODE_ON_DEMAND = 2;

    /** Whether a stored value is one of the known modes. */
    static boolean isMode(int mode) {
        return mode >= MODE_OFF && mode <= MODE_ON_DEMAND;
    }

    /** How long a skip request stays valid. */
    static final long SKIP_VALID_MS = 60_000;
    /** A skip tapped within this long of recording applies to the current call. */
    static final long SKIP_CURRENT_MS = 8_000;

    enum Start {
        IGNORED, MESSAGE, SKIPPED, BY_MODE
    }

    /** What to do with a {@code START} intent, given what the process is doing at that moment. */
    static Start start(boolean callRinging, boolean inCall, boolean recording,
            boolean waitingForAMessage, boolean waitingToSkip) {
        // A ring while a call or recording is already under way is a second call and is ignored.
        if (callRinging && (inCall || recording)) {
            return Start.IGNORED;
        }
        // Order matters: a pending message wins over a pending skip, and both apply only when not
        // recording.
        if (!recording && waitingForAMessage) {
            return Start.MESSAGE;
        }
        if (!recording && waitingToSkip) {
            return Start.SKIPPED;
        }
        return Start.BY_MODE;
    }

    enum ByMode {
        RECORD, RECORDING_ALREADY, ASK, OFF
    }

    static ByMode byMode(int mode, boolean currentlyRecording) {
        switch (mode) {
            case MODE_AUTOMATIC:
                return ByMode.RECORD;
            case MODE_ON_DEMAND:
                return currentlyRecording ? ByMode.RECORDING_ALREADY : ByMode.ASK;
            default:
                return ByMode.OFF;
        }
    }

    /** Whether a skip request valid until {@code validUntil} is still open at {@code now}. */
    static boolean skipOpen(long validUntil, long now) {
        // Strictly greater: at validUntil itself the request is already closed.
        return validUntil > now;
    }

    enum Skip {
        CANCELLED, CURRENT, NEXT
    }

    /** What a still-open skip request does now; it only applies in the automatic mode. */
    static Skip skip(int mode, boolean recording, long ringingAgeMs) {
        if (mode != MODE_AUTOMATIC) {
            return Skip.CANCELLED;
        }
        // With the 8 s limit, a ring 7999 ms old gives CURRENT and one 8000 ms old gives NEXT.
        if (recording && ringingAgeMs < SKIP_CURRENT_MS) {
            return Skip.CURRENT;
        }
        return Skip.NEXT;
    }

    static boolean startOnDemand(boolean sendingOn, int mode) {
        return sendingOn && mode != MODE_OFF;
    }

    /** The side recorder runs only while neither it nor a call recording is running. */
    static boolean sideCaptureAllowed(boolean callRecordingRunning, boolean sideCaptureRunning) {
        return !callRecordingRunning && !sideCaptureRunning;
    }

    /** Whether a deferred start, still armed, is no older than what is owed. */
    static boolean staleStart(boolean stillArmed, long armedWith, long owed) {
        // True when the start is still armed with a value of at least what is owed; e.g. armed
        // with 5 while 5 is owed gives true, armed with 4 gives false.
        return stillArmed && armedWith >= owed;
    }

    /** Whether a taken message is split off the call's recording: only on demand, and never in a test. */
    static boolean splitsOffMessage(int recordingMode, boolean testing) {
        return recordingMode == MODE_ON_DEMAND && !testing;
    }

    enum Split {
        NOTHING, NO_RECORDING, DROP, MESSAGE
    }

    static Split split(boolean recordingPending, boolean fileHasFrames,
            boolean messageWanted) {
        if (!recordingPending) {
            return Split.NOTHING;
        }
        // A pending file without frames is NO_RECORDING whatever was wanted.
        if (!fileHasFrames) {
            return Split.NO_RECORDING;
        }
        return messageWanted ? Split.MESSAGE : Split.DROP;
    }

    enum Ending {
        PLAIN, TEST, MESSAGE, TAKEN
    }

    static Ending ending(boolean greetingRan, boolean testing, boolean messageLive) {
        // Without a greeting the ending is plain, even in a test.
        if (!greetingRan) {
            return Ending.PLAIN;
        }
        if (testing) {
            return Ending.TEST;
        }
        return messageLive ? Ending.MESSAGE : Ending.TAKEN;
    }

    static boolean endWakes(boolean greetingRan, int recordingMode) {
        return !greetingRan && recordingMode != MODE_OFF;
    }

    /** Busy: anything running, or the answer machine past ringing. */
    static boolean busy(boolean greeting, boolean playingGreeting,
            int recordingsHeld, AnswerMachine.State state) {
        // IDLE, RINGING and a null state count as not busy; any held recording counts as busy.
        return greeting || playingGreeting || recordingsHeld > 0
            || (state != null && state != AnswerMachine.State.IDLE
                && state != AnswerMachine.State.RINGING);
    }

    /** Whether a check belongs to the test now running. */
    static boolean testCheckApplies(long checkArmedAt, long now, boolean testing) {
        // Exact equality: a check armed for an earlier test carries an older stamp and no longer
        // applies.
        return checkArmedAt == now && testing;
    }

    /** As {@link #testCheckApplies}, for the current greeting and only if it was not interrupted. */
    static boolean greetingCheckApplies(long checkArmedAt, long now, int seq, int currentSeq,
            boolean testing, boolean interrupted) {
        return testCheckApplies(checkArmedAt, now, testing) && seq == currentSeq && !interrupted;
    }

    /** The test's mixer as a greeting begins: kept once checked, otherwise taken from the path. */
    static int mixerAsGreetingBegins(boolean checkStands, int testMixer, int pathNow) {
        return checkStands ? testMixer : mixerOf(pathNow);
    }

    /** What the pathway says: 1 mixer, 0 voice path, -1 not read. */
    static int mixerOf(int pathNow) {
        // pathNow 2 gives 1, 1 gives 0, and anything else gives -1.
        return pathNow == 2 ? 1
                : pathNow == 1 ? 0 : -1;
    }

    /** A negative reading leaves the earlier Wi-Fi verdict in place. */
    static int wifiAfter(int before, int read) {
        // wifiAfter(1, -1) is 1, while wifiAfter(1, 0) is 0: zero is a real reading here.
        return read >= 0 ? read : before;
    }

    /** A reading of zero or less leaves the earlier voice network type in place. */
    static int voiceAfter(int before, int read) {
        // Unlike wifiAfter, zero is discarded too: voiceAfter(13, 0) is 13 and voiceAfter(13, 20)
        // is 20.
        return read > 0 ? read : before;
    }

    /** The greeting's route: screening while the call is through the mixer. */
    static String greetingRoute(String route, int pathNow) {
        return pathNow == 2 ? "screening" : route;
    }

    /** A "done" test still holding a voice network type is said as running. */
    static String testStateToSay(String recorded, int heldVoice) {
        return "done".equals(recorded) && heldVoice > 0 ? "running" : recorded;
    }
}
