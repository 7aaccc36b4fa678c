package com.lormevan.jemrec.shell;

/**
 * The answering decisions: which rings to answer, playing the greeting on the call's path, watching the message until
 * the call ends or the user takes it.
 *
 * <p>The microphone stays muted while the greeting plays and the message is left. A greeting cut off by the call's
 * audio moving plays again, up to {@link #GREETING_RESTARTS} times; after that the call is hung up.</p>
 */
final class AnswerMachine {

	/** What the machine does to the call and the device, and what it asks about them. */
	interface Effects {

		long now();

		/** Runs the action after the delay; the returned timer can be cancelled. */
		Object schedule(Runnable action, long delayMs);

		void cancel(Object timer);

		void hangUp();

		/** Asks Telecom to answer the ringing call; false if it could not. */
		boolean answer();

		void stopGreeting();

		void log(String message);

		boolean callUp();

		boolean audioInCall();

		boolean callAudioUp();

		/** The path the call's audio goes by: 0 none, 1 its voice path, 2 the mixer. */
		int callPath();

		/** Whether the call on the mixer is the phone call and not another app's. */
		boolean phoneCallOnMixer();

		void setMuted(boolean muted);

		boolean muted();

		boolean otherAppCallUp();

		boolean emergencyCallback();

		/** Whether a greeting is there to play. */
		boolean greetingPresent();

		/** The user took the call. */
		void callTaken();

		/** The greeting is loud right now; sounds heard meanwhile are not taken as the caller's. */
		boolean greetingLoud();

		/** Plays the greeting on the given path, with the test tone first when asked. */
		void playGreeting(boolean withTone, int path);

		void messageStarted();
	}

	static final long TEST_ANSWER_MS = 3000;

	/** How long an outgoing test call waits before looking at the call's audio. */
	static final long TEST_OUTGOING_WAIT_MS = 4000;

	/** A go-ahead at most this long before the ring still counts for it. */
	static final long GO_AHEAD_EARLY_MS = 3000;
	static final long AUDIO_POLL_MS = 50;
	static final long AUDIO_WAIT_MS = 8000;

	/** A message without a limit ends after this long without a sound from the caller. */
	static final long SILENCE_HANGUP_MS = 30000;
	static final int GREETING_RESTARTS = 2;
	static final long SPEECH_MS = 500;
	static final long PRE_ROLL_MS = 500;

	/** A longer gap between sounds starts a new run of sound. */
	static final long RUN_GAP_MS = 1500;

	/** How often a message without a limit is checked for silence. */
	static final long SILENCE_CHECK_MS = 1000;

	/** Sounds right after muting are not counted. */
	static final long SETTLE_MS = 300;

	/** -45 dBFS: quieter frames are no sound. */
	static final double SOUND_RMS = 32768 * Math.pow(10, -2.25);
	static final long REPLAY_MUTE_HOLD_MS = 1500;
	static final long TEST_MESSAGE_MS = 20000;
	static final long MUTE_WATCH_MS = 500;
	static final long APPLIED_WAIT_MS = 2000;
	static final long MIXER_ASK_MS = 500;
	static final long FALSE_IDLE_MS = 6000;

	static final int PATH_UNKNOWN = -1;

	private final Effects effects;

	private volatile State state = State.IDLE;
	private boolean enabled;
	private long maximumMessageMs = 60000;

	private long ringAt;
	private long answeredAt;
	private volatile long mutedAt;
	private boolean toneDone;
	private volatile long beepEndedAt;
	private volatile long firstSoundAt;
	private volatile long lastSoundAt;
	private volatile long runStartAt;
	private volatile long runSoundMs;
	private volatile long speechAt;
	private volatile boolean recordingLost;
	private boolean hungUpLost;
	private boolean talked;
	private long talkedAt;
	private boolean ending;
	private boolean unmutedSeen;
	private volatile boolean answered;
	private boolean offHookSeen;
	private volatile boolean over;
	private long overAt;
	private boolean refused;
	private long goAheadAt;
	private long goAheadDelayMs;
	private long ringEndedAt;
	private long testUntil;
	private boolean testIncoming;
	private boolean greetingFailed;
	private volatile boolean testCall;
	private boolean greetingPlays;
	private int greetingRestarts;
	private long greetingCutAt;
	private int appliedPath = PATH_UNKNOWN;
	private int appliedPathAskedPath = PATH_UNKNOWN;
	private long appliedPathAskedAt;
	private int cutPath;
	private boolean pathSaid;
	private boolean pathConfirmed;
	private String cutWhy = "";
	private boolean moveWhilstOver;
	private long mixerAt;
	private boolean mixerOnMine;

	private Object timer;
	private Object audioWatch;
	private Object muteWatch;
	private Object limitTimer;

	AnswerMachine(Effects effects) {
		this.effects = effects;
	}

	State state() {
		return state;
	}

	void configure(boolean enabled, long maximumMessageMs) {
		this.enabled = enabled;
		this.maximumMessageMs = maximumMessageMs;
		if (!enabled) {
			goAheadAt = 0;
			// A ring armed for a test stays armed when switched off.
			if (state == State.ARMED && !testCall) {
				disarm("switched off");
			}
		}
	}

	/** A ring starts: it is answered only when switched on or a test waits for it, and no other call is up. */
	void ringing() {
		if (state != State.IDLE) {
			return;
		}
		if (effects.callUp()) {
			effects.log("answer: a call rings during another one; not answering it");
			return;
		}
		boolean testIncoming = this.testIncoming && effects.now() < testUntil;
		// Another app's call matters only when this ring would otherwise be answered.
		boolean claimed = (enabled || testIncoming) && effects.otherAppCallUp();
		// The last call's values are cleared. goAheadAt, ringEndedAt, testUntil, testIncoming and
		// appliedPath carry over.
		reset();
		state = State.RINGING;
		ringAt = effects.now();
		if (claimed || !(enabled || testIncoming)) {
			if (claimed) {
				effects.log("answer: a call rings during a messenger or meeting call; not answering it");
			}
			refused = true;
			goAheadAt = 0;
			return;
		}
		if (testIncoming) {
			testCall = true;
			testUntil = 0;
			arm(TEST_ANSWER_MS, "test call");
			return;
		}
		// A go-ahead that came while idle counts for this ring only if it came at most
		// GO_AHEAD_EARLY_MS before it. It is cleared either way, so it never serves a second ring.
		boolean goAheadEarly = goAheadAt > 0 && ringAt - goAheadAt <= GO_AHEAD_EARLY_MS;
		goAheadAt = 0;
		if (goAheadEarly) {
			arm(goAheadDelayMs, "go-ahead came before the ring");
		}
	}

	/** The go-ahead to answer delayMs after the ring; one for a ring that has ended already is ignored. */
	void goAhead(long delayMs, long ringSeenAt) {
		if (!enabled) {
			effects.log("answer: go-ahead while switched off, ignored");
			return;
		}
		// A ringSeenAt of 0 skips this check. A ring seen before the last ring ended belongs to a
		// ring that is over.
		if (ringSeenAt > 0 && ringSeenAt < ringEndedAt) {
			effects.log("answer: a go-ahead for a ring that is over, ignored");
			return;
		}
		if (state == State.RINGING && refused) {
			effects.log("answer: a go-ahead for a ring it will not answer, ignored");
		} else if (state == State.RINGING) {
			arm(delayMs, "go-ahead");
		} else if (state == State.IDLE) {
			goAheadAt = effects.now();
			goAheadDelayMs = delayMs;
		} else {
			effects.log("answer: go-ahead in state " + state + ", ignored");
		}
	}

	void cancelGoAhead() {
		goAheadAt = 0;
		if (state == State.ARMED) {
			disarm("go-ahead withdrawn");
		}
	}

	private void arm(long delayMs, String reason) {
		state = State.ARMED;
		// The delay counts from the ring, not from now: a ring at 1000 with a delay of 3000, armed
		// at 2500, answers in 1500 ms. A go-ahead later than its delay answers at once.
		long inMs = Math.max(0, ringAt + delayMs - effects.now());
		timer = effects.schedule(this::answerNow, inMs);
		effects.log("answer: " + reason + " - answering in " + inMs + " ms");
	}

	private void disarm(String reason) {
		cancel(timer);
		timer = null;
		state = State.RINGING;
		effects.log("answer: not answering - " + reason);
	}

	private void answerNow() {
		timer = null;
		if (state != State.ARMED) {
			return;
		}
		// The user, or something else, answered the call while the timer ran.
		if (effects.callUp() || effects.audioInCall()) {
			state = State.IDLE;
			effects.log("answer: the call was answered already");
			return;
		}
		if (effects.otherAppCallUp()) {
			state = State.IDLE;
			effects.log("answer: a messenger or meeting call is up - not answering");
			return;
		}
		if (effects.emergencyCallback()) {
			state = State.IDLE;
			effects.log("answer: emergency callback mode - not answering");
			return;
		}
		if (!effects.greetingPresent()) {
			state = State.IDLE;
			effects.log("answer: no greeting here - not answering");
			return;
		}
		effects.log("answer: answering");
		if (!effects.answer()) {
			state = State.IDLE;
			effects.log("answer: could not ask Telecom to answer");
			return;
		}
		answered = true;
		answeredAt = effects.now();
		state = State.ANSWERING;
		audioWatch = effects.schedule(this::pollAudioUp, AUDIO_POLL_MS);
	}

	private void pollAudioUp() {
		audioWatch = null;
		if (state != State.ANSWERING) {
			return;
		}
		int path = effects.callPath();
		// The microphone is muted once per call, as soon as the call has a path. A test call stays
		// unmuted until its tone is done (see checkToneDone).
		if (path != 0 && !testCall && mutedAt == 0) {
			mute();
		}
		int settled = settledPath(path);
		// The greeting starts only once the call went off hook. The mute is checked again because
		// setting up the path may have undone it.
		if (settled != 0 && offHookSeen && !ending) {
			if (mutedAt > 0 && !effects.muted()) {
				effects.setMuted(true);
				if (!effects.muted()) {
					failAndHangUp("the microphone did not mute");
					return;
				}
			}
			startGreeting(settled);
			return;
		}
		// Gives up after AUDIO_WAIT_MS, unless a path is asked that Android has not applied yet.
		// For a path that stays the same, settledPath ends that wait after APPLIED_WAIT_MS.
		if (effects.now() - answeredAt >= AUDIO_WAIT_MS && !waitingForAndroid(path, settled)) {
			if (!offHookSeen) {
				nothingAnswered("no call came up after answering");
			} else if (!ending) {
				failAndHangUp("the call's audio never came up");
			}
			return;
		}
		audioWatch = effects.schedule(this::pollAudioUp, AUDIO_POLL_MS);
	}

	private void startGreeting(int path) {
		if (recordingLost && !ending) {
			effects.log("answer: the recording stopped before the greeting - nothing could be kept; hanging up");
			greetingFailed = true;
			ending = true;
			effects.hangUp();
			return;
		}
		state = State.GREETING;
		play(testCall, path);
		effects.messageStarted();
		muteWatch = effects.schedule(this::watchMute, MUTE_WATCH_MS);
	}

	private void play(boolean withTone, int path) {
		cutPath = path;
		// The path counts as said when Android applied this very path or has reported none. The
		// mixer counts as confirmed even when not said, so a later report for it only holds the
		// mute and does not replay.
		boolean said = appliedPath == path || appliedPath == PATH_UNKNOWN;
		pathSaid = said;
		pathConfirmed = said || path == 2;
		if (!said) {
			effects.log("answer: Android has not said it applied the call's mode; the greeting goes by the mode asked for");
		}
		greetingPlays = true;
		effects.playGreeting(withTone, path);
	}

	/** The path asked for, or 0 while Android has applied another one for less than {@link #APPLIED_WAIT_MS}. */
	private int settledPath(int requested) {
		long now = effects.now();
		// The wait restarts whenever the asked path changes.
		if (requested != appliedPathAskedPath) {
			appliedPathAskedPath = requested;
			appliedPathAskedAt = now;
		}
		// Holds back a path Android has applied otherwise, but only for APPLIED_WAIT_MS after that
		// path was first asked for. If 1 is asked at t=0 while 2 is applied, this gives 0 until
		// t=2000 and 1 from then on. A path of 0, or no report from Android yet, passes straight
		// through.
		return requested == 0 || appliedPath == PATH_UNKNOWN || appliedPath == requested
			|| now - appliedPathAskedAt >= APPLIED_WAIT_MS ? requested : 0;
	}

	void pathApplied(int applied) {
		appliedPath = applied;
		mixerAt = 0;
		if (state == State.ANSWERING || state == State.GREETING) {
			effects.log("answer: Android applied the call's mode: "
				+ (applied == 2 ? "the mixer" : applied == 1 ? "its voice path" : "neither way"));
		}
		// While the call is taken to be over, a move is only noted. overEnds acts on it if the
		// call goes on.
		if (!ending && over && applied != 0 && (state == State.MESSAGE
				|| state == State.GREETING && applied != cutPath)) {
			moveWhilstOver = true;
		} else if (state == State.MESSAGE && !ending) {
			applied(applied);
		}
		onAudioMode(applied);
	}

	private void onAudioMode(int path) {
		if (state != State.GREETING || ending || over || !greetingPlays || path == 0) {
			return;
		}
		// This is a report for the path the greeting already plays on. If unconfirmed, the
		// greeting began before the path was in force and is played again. If confirmed but not
		// said, the mute only needs holding through the switch.
		if (path == cutPath) {
			if (!pathConfirmed) {
				effects.stopGreeting();
				cut("Android applied the call's mode only after the greeting began");
			} else if (!pathSaid) {
				pathSaid = true;
				replayAt = effects.now();
				cancel(audioWatch);
				holdMute();
			}
			return;
		}
		// The mixer carrying another app's call is no move of this call.
		if (path == 2 && !mixerMine()) {
			return;
		}
		effects.stopGreeting();
		cut("the call moved " + (path == 2 ? "to the mixer" : "to its voice path"));
	}

	/** The mixer carries another app's call, not the phone call. */
	private boolean appsCall(int path) {
		return path == 2 && !mixerMine();
	}

	private boolean mixerMine() {
		long now = effects.now();
		// The answer is kept for MIXER_ASK_MS, as the polls come every AUDIO_POLL_MS. pathApplied
		// clears mixerAt, so the mixer is asked afresh after each new mode.
		if (mixerAt == 0 || now - mixerAt >= MIXER_ASK_MS) {
			mixerOnMine = effects.phoneCallOnMixer();
			mixerAt = now;
		}
		return mixerOnMine;
	}

	private void mute() {
		effects.setMuted(true);
		// mutedAt is set even when muting fails; the call is hung up then.
		mutedAt = effects.now();
		if (!effects.muted()) {
			failAndHangUp("the microphone did not mute");
		}
	}

	private void failAndHangUp(String reason) {
		effects.log("answer: " + reason + "; hanging up");
		greetingFailed = true;
		ending = true;
		effects.stopGreeting();
		effects.hangUp();
	}

	void checkToneDone() {
		if (state != State.GREETING || !testCall) {
			return;
		}
		toneDone = true;
		// A test call is muted here, after its tone, and not on answering.
		if (mutedAt == 0) {
			mute();
		}
	}

	/** The greeting could not be played: hangs up while the call's audio is up, else waits for it to play again. */
	boolean greetingFailed() {
		if (state != State.GREETING || ending || !greetingPlays) {
			return false;
		}
		// If the call's audio is gone, or the call is taken to be over, the failure is treated as
		// a cut and the greeting waits to play again.
		if (over || !effects.callAudioUp()) {
			cut("the call's audio left");
			return false;
		}
		failAndHangUp("the greeting could not be played");
		return true;
	}

	void greetingInterrupted() {
		if (state == State.GREETING && !ending && greetingPlays) {
			cut("the call's audio left");
		}
	}

	private void cut(String why) {
		greetingPlays = false;
		cutWhy = why;
		// Makes settledPath wait for Android afresh before the replay.
		appliedPathAskedPath = PATH_UNKNOWN;
		greetingCutAt = effects.now();
		effects.log("answer: the greeting stopped (" + why + "); " + (greetingRestarts < GREETING_RESTARTS
			? "it plays again once the call's audio is up" : "played again as often as a call may be, the call is hung up once its audio is up"));
		cancel(audioWatch);
		audioWatch = effects.schedule(this::pollAudioMovedEndpoint, AUDIO_POLL_MS);
	}

	private void pollAudioMovedEndpoint() {
		audioWatch = null;
		if (state != State.GREETING || ending) {
			return;
		}
		int path = effects.callPath();
		boolean otherCall = appsCall(path);
		// While another app's call holds the mixer, or while the call is taken to be over, the cut
		// time moves forward, so AUDIO_WAIT_MS does not run out meanwhile.
		if (otherCall) {
			greetingCutAt = effects.now();
		}
		if (path != 0 && !otherCall && mutedAt > 0 && !effects.muted()) {
			effects.setMuted(true);
			if (!effects.muted()) {
				failAndHangUp("the microphone did not mute");
				return;
			}
			unmutedSeen = false;
			actOnLostRecording();
			if (ending) {
				return;
			}
		}
		int settled = settledPath(path);
		if (over) {
			greetingCutAt = effects.now();
		} else if (settled != 0 && !otherCall) {
			// With GREETING_RESTARTS at 2, the greeting plays at most three times; the third cut
			// hangs up.
			if (greetingRestarts >= GREETING_RESTARTS) {
				failAndHangUp("the greeting was cut off once more after playing again " + GREETING_RESTARTS + " times (the last cut: " + cutWhy + ")");
				return;
			}
			greetingRestarts++;
			effects.log("answer: the call's audio is up; the greeting plays again");
			// The test tone plays again only if it had not finished before the cut.
			play(testCall && !toneDone, settled);
			replayAt = effects.now();
			audioWatch = effects.schedule(this::holdMute, AUDIO_POLL_MS);
			return;
		}
		else if (effects.now() - greetingCutAt >= AUDIO_WAIT_MS && !waitingForAndroid(path, settled)) {
			failAndHangUp("the call's audio did not come back after it moved");
			return;
		}
		audioWatch = effects.schedule(this::pollAudioMovedEndpoint, AUDIO_POLL_MS);
	}

	private void holdMute() {
		audioWatch = null;
		if (state != State.GREETING && state != State.MESSAGE || ending) {
			return;
		}
		// Moving the call's audio can unmute the microphone. It is muted again on every poll until
		// REPLAY_MUTE_HOLD_MS after the replay or move.
		if (mutedAt > 0 && !effects.muted() && effects.callAudioUp() && !appsCall(effects.callPath())) {
			effects.setMuted(true);
			if (!effects.muted()) {
				// In the message no greeting failed, so greetingFailed stays false here.
				if (state == State.MESSAGE) {
					effects.log("answer: the microphone did not mute again after the call moved; hanging up");
					ending = true;
					effects.hangUp();
				} else {
					failAndHangUp("the microphone did not mute");
				}
				return;
			}
			unmutedSeen = false;
			actOnLostRecording();
			if (ending) {
				return;
			}
		}
		if (effects.now() - replayAt < REPLAY_MUTE_HOLD_MS) {
			audioWatch = effects.schedule(this::holdMute, AUDIO_POLL_MS);
		}
	}

	private long replayAt;

	void greetingDone() {
		if (state != State.GREETING || !greetingPlays) {
			return;
		}
		beepEndedAt = effects.now();
		state = State.MESSAGE;
		// A maximum of zero or less means no limit, and the message ends on silence. A test call
		// always ends after TEST_MESSAGE_MS.
		if (!testCall && maximumMessageMs <= 0) {
			silenceWatch = effects.schedule(this::watchSilence, SILENCE_CHECK_MS);
			effects.log("answer: greeting played; no limit - hanging up after " + SILENCE_HANGUP_MS / 1000 + " s of silence");
			return;
		}
		long limit = testCall ? TEST_MESSAGE_MS : maximumMessageMs;
		limitTimer = effects.schedule(this::limitReached, limit);
		effects.log("answer: greeting played; up to " + limit / 1000 + " s of message");
	}

	private Object silenceWatch;

	/** Hangs up a message without a limit once the caller has made no sound for {@link #SILENCE_HANGUP_MS}. */
	private void watchSilence() {
		silenceWatch = null;
		if (state != State.MESSAGE) {
			return;
		}
		// Before any sound, silence counts from the beep's end.
		long quietSince = Math.max(lastSoundAt, beepEndedAt);
		if (effects.now() - quietSince >= SILENCE_HANGUP_MS) {
			effects.log("answer: " + SILENCE_HANGUP_MS / 1000 + " s without a sound from the caller, hanging up");
			ending = true;
			effects.hangUp();
			return;
		}
		silenceWatch = effects.schedule(this::watchSilence, SILENCE_CHECK_MS);
	}

	/** The recording stopped; looked at on a scheduled turn. */
	void recordingStopped() {
		effects.schedule(this::stoppedRecording, 0);
	}

	/** The recording runs again. */
	void recordingBack() {
		effects.schedule(() -> recordingLost = false, 0);
	}

	private void stoppedRecording() {
		if (!answered) {
			return;
		}
		recordingLost = true;
		actOnLostRecording();
	}

	/** With the recording lost during the greeting or message, hangs up unless the user may be taking the call. */
	private void actOnLostRecording() {
		if (!recordingLost || state != State.GREETING && state != State.MESSAGE || ending || over) {
			return;
		}
		// An unmuted microphone may be the user taking the call, so that call is left up.
		// Otherwise nothing more can be recorded and the call is hung up.
		if (!unmutedSeen && (mutedAt <= 0 || effects.muted())) {
			effects.log("answer: the recording stopped - nothing more of the message can be kept; hanging up");
			hungUpLost = true;
			ending = true;
			effects.hangUp();
		} else {
			effects.log("answer: the recording stopped as the call was being taken; leaving it to the user");
		}
	}

	private void limitReached() {
		limitTimer = null;
		if (state == State.MESSAGE) {
			effects.log("answer: longest message reached, hanging up");
			ending = true;
			effects.hangUp();
		}
	}

	private void watchMute() {
		muteWatch = null;
		if (state != State.GREETING && state != State.MESSAGE || ending) {
			return;
		}
		if (!over && mutedAt > 0 && !effects.muted() && effects.callAudioUp()) {
			// The microphone must be seen unmuted on two checks in a row, MUTE_WATCH_MS apart,
			// before the call counts as taken. One muted check in between starts over.
			if (unmutedSeen) {
				effects.log("answer: unmuted from the call screen - the user took the call");
				talk();
				return;
			}
			unmutedSeen = true;
		} else {
			unmutedSeen = false;
			actOnLostRecording();
			if (ending) {
				return;
			}
		}
		muteWatch = effects.schedule(this::watchMute, MUTE_WATCH_MS);
	}

	void talk() {
		if (state != State.GREETING && state != State.MESSAGE && state != State.ANSWERING) {
			return;
		}
		effects.stopGreeting();
		cancelTimers();
		// The microphone is unmuted only if this machine muted it.
		if (mutedAt > 0) {
			effects.setMuted(false);
		}
		talked = true;
		talkedAt = effects.now();
		state = State.TALKING;
		effects.callTaken();
	}

	Outcome messageSoFar() {
		// This partial outcome never counts as taken, even after talk().
		return new Outcome(this, false);
	}

	void hangUpNow() {
		if (takingMessage()) {
			ending = true;
			effects.hangUp();
		}
	}

	/** The call went off hook; with an outgoing test waiting, that call is taken as the test call. */
	void offHook(boolean incoming) {
		if (answered) {
			offHookSeen = true;
			if (over) {
				overEnds("answer: off-hook again after the idle; listening on");
			}
		}
		// An outgoing call inside the test window, with no incoming test armed, becomes the test
		// call. It counts as answered and off hook at once, and its audio is first looked at after
		// TEST_OUTGOING_WAIT_MS.
		if (state == State.IDLE && !incoming && testUntil > effects.now() && !testIncoming) {
			testCall = true;
			testUntil = 0;
			answered = true;
			offHookSeen = true;
			answeredAt = effects.now();
			state = State.ANSWERING;
			audioWatch = effects.schedule(this::pollAudioUp, TEST_OUTGOING_WAIT_MS);
			return;
		}
		// A call of the user's, not answered here, uses up the test window.
		if (testUntil > 0 && !answered) {
			testUntil = 0;
			effects.log("answer: a call of the user's while a test waited; the test is off");
		}
		if (state == State.ARMED || state == State.RINGING) {
			cancel(timer);
			timer = null;
			state = State.IDLE;
			ringEndedAt = effects.now();
			effects.log("answer: the user answered");
		}
	}

	/** The phone went idle: the ring stopped, or an answered call is taken to be over until it goes on. */
	void idleSignal() {
		if (state == State.RINGING || state == State.ARMED) {
			cancel(timer);
			timer = null;
			state = State.IDLE;
			goAheadAt = 0;
			ringEndedAt = effects.now();
			effects.log("answer: stopped ringing");
		} else if (answered && !offHookSeen) {
			nothingAnswered("the ring ended as it was answered");
		} else if (answered) {
			// An idle after answering may be false. Until offHook or callGoesOn say otherwise, the
			// call is taken to be over and no sound is counted.
			over = true;
			overAt = effects.now();
		}
	}

	/** The call still goes on {@link #FALSE_IDLE_MS} after an idle: that idle was not its end. */
	void callGoesOn() {
		if (over && effects.now() - overAt >= FALSE_IDLE_MS) {
			overEnds("answer: the idle was not the call's end; listening on");
		}
	}

	private void overEnds(String why) {
		over = false;
		effects.log(why);
		actOnLostRecording();
		if (ending) {
			return;
		}
		if (moveWhilstOver && state == State.GREETING && greetingPlays && !ending) {
			effects.stopGreeting();
			cut("the call moved while it was said to be over");
		} else if (appliedPath != PATH_UNKNOWN) {
			onAudioMode(appliedPath);
		}
		if (moveWhilstOver && state == State.MESSAGE && !ending && appliedPath != PATH_UNKNOWN) {
			applied(appliedPath);
		}
		moveWhilstOver = false;
	}

	private void applied(int path) {
		if (path == 0 || path == 2 && !mixerMine()) {
			return;
		}
		replayAt = effects.now();
		cancel(audioWatch);
		holdMute();
	}

	/** A path was asked for that Android has not applied yet. */
	private static boolean waitingForAndroid(int requested, int applied) {
		return requested != 0 && applied == 0;
	}

	private void nothingAnswered(String why) {
		callEnded();
		ringEndedAt = effects.now();
		effects.log("answer: " + why + " - nothing was answered");
	}

	/** The call ended: stops everything and returns what was taken, or null when nothing was answered. */
	Outcome callEnded() {
		cancelTimers();
		Outcome outcome = null;
		if (answered) {
			effects.stopGreeting();
			// After talk() the microphone is unmuted already.
			if (mutedAt > 0 && !talked) {
				effects.setMuted(false);
			}
			// The outcome is built before reset clears the values it reads.
			outcome = new Outcome(this);
		}
		reset();
		state = State.IDLE;
		return outcome;
	}

	boolean answeredThisCall() {
		return answered;
	}

	boolean takingMessage() {
		return state == State.ANSWERING || state == State.GREETING || state == State.MESSAGE;
	}

	/** The greeting was cut off and waits to play again. */
	boolean cutUnderWay() {
		return state == State.GREETING && !greetingPlays;
	}

	/** A test call is under way. */
	boolean testing() {
		return testCall && state != State.IDLE;
	}

	void level(double rms, long frameMs) {
		if (mutedAt == 0 || over) {
			return;
		}
		if (rms < SOUND_RMS) {
			return;
		}
		if (state == State.GREETING && effects.greetingLoud()) {
			return;
		}
		long now = effects.now();
		// Sounds within SETTLE_MS of muting are not counted.
		if (now - mutedAt < SETTLE_MS) {
			return;
		}
		// A gap of more than RUN_GAP_MS starts a new run. runSoundMs sums only loud frames, so 25
		// frames of 20 ms reach SPEECH_MS. Speech is then dated from the run's start, not from the
		// frame that reached it.
		if (lastSoundAt == 0 || now - lastSoundAt > RUN_GAP_MS) {
			runStartAt = now;
			runSoundMs = 0;
		}
		runSoundMs += frameMs;
		if (speechAt == 0 && runSoundMs >= SPEECH_MS) {
			speechAt = runStartAt;
		}
		lastSoundAt = now;
		if (firstSoundAt == 0) {
			firstSoundAt = now;
		}
	}

	void armTest(boolean incoming, long windowMs) {
		testIncoming = incoming;
		testUntil = effects.now() + windowMs;
		effects.log("answer: test armed for the next " + (incoming ? "incoming" : "outgoing") + " call in " + windowMs / 1000 + " s");
	}

	private void reset() {
		ringAt = 0;
		answeredAt = 0;
		mutedAt = 0;
		beepEndedAt = 0;
		firstSoundAt = 0;
		lastSoundAt = 0;
		runStartAt = 0;
		runSoundMs = 0;
		speechAt = 0;
		recordingLost = false;
		hungUpLost = false;
		talked = false;
		talkedAt = 0;
		ending = false;
		unmutedSeen = false;
		answered = false;
		offHookSeen = false;
		over = false;
		overAt = 0;
		refused = false;
		greetingFailed = false;
		testCall = false;
		toneDone = false;
		greetingRestarts = 0;
		greetingCutAt = 0;
		appliedPathAskedPath = PATH_UNKNOWN;
		moveWhilstOver = false;
		mixerAt = 0;
	}

	private void cancelTimers() {
		cancel(timer);
		cancel(audioWatch);
		cancel(muteWatch);
		cancel(limitTimer);
		cancel(silenceWatch);
		silenceWatch = limitTimer = muteWatch = audioWatch = timer = null;
	}

	private void cancel(Object scheduled) {
		if (scheduled != null) {
			effects.cancel(scheduled);
		}
	}

	enum State { IDLE, RINGING, ARMED, ANSWERING, GREETING, MESSAGE, TALKING }

	/** What an answered call left: the times that mark where the message or the taken call starts. */
	static final class Outcome {

		final long mutedAt;

		final long beepEndedAt;

		final long firstSoundAt;

		final long speechAt;

		final boolean talked;
		final boolean test;
		final boolean greetingFailed;
		final boolean lostRecording;

		Outcome(AnswerMachine machine) {
			this(machine, machine.talked);
		}

		private Outcome(AnswerMachine machine, boolean talked) {
			mutedAt = machine.mutedAt;
			beepEndedAt = machine.beepEndedAt;
			firstSoundAt = machine.firstSoundAt;
			speechAt = machine.speechAt;
			talkedAt = machine.talkedAt;
			this.talked = talked;
			test = machine.testCall;
			greetingFailed = machine.greetingFailed;
			lostRecording = machine.hungUpLost;
		}

		final long talkedAt;

		/** Where a taken call starts: shortly before the first speech or before the user took it, whichever is earlier. */
		long takenStart() {
			// A call taken at 20000, with speech at 12000, gives min(19500, 11500) = 11500.
			return earliest(words(), talkedAt > 0 ? talkedAt - PRE_ROLL_MS : 0);
		}

		/** Where the message starts: shortly before the first speech or at the beep's end, whichever is earlier. */
		long messageStart() {
			return earliest(words(), beepEndedAt);
		}

		/** Muted, but neither the beep ended nor speech was heard, and nothing failed or was taken. */
		boolean nothingLeft() {
			return !talked && !greetingFailed && !lostRecording && mutedAt > 0 && beepEndedAt == 0 && speechAt == 0;
		}

		boolean isMessage() {
			return !talked && !test;
		}

		private long words() {
			return speechAt > 0 ? speechAt - PRE_ROLL_MS : 0;
		}

		private static long earliest(long first, long second) {
			// Gives the earlier of two times, where 0 means none; with only one set, it gives that
			// one, and never less than 0. With speech at 10000 and the beep ending at 9000,
			// words() is 9500 and the result is 9000.
			return Math.max(0, first > 0 && second > 0 ? Math.min(first, second) : Math.max(first, second));
		}
	}
}
