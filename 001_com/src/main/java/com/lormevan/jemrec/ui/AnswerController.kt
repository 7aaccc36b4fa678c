/*
 * Drives the answering-machine screen. It mirrors the stored settings into an AnswerUi StateFlow
 * and uses DaemonClient to record, check, save and send a spoken greeting, play it back and follow
 * test calls. startTake claims Greeting.takeHolder with a fresh token and launches recordTake,
 * which starts the recorder and calls stopTake after 30.5 s unless the user already did. stopTake
 * runs processTake in the outliving scope, so a take finishes even after the screen's scope ends.
 * Playback and takes keep out of each other through Greeting's shared slots, which are compared by
 * identity. watchTest re-reads a stored test when it expires.
 */
package com.lormevan.jemrec.ui

import android.app.Application
import android.content.Context
import android.media.AudioTrack
import android.util.Log
import androidx.core.content.edit
import com.lormevan.jemrec.answering.AnswerDiagnostics
import com.lormevan.jemrec.answering.AnswerDiagnostics.Cleared
import com.lormevan.jemrec.answering.AnswerDiagnostics.PendingTest
import com.lormevan.jemrec.answering.AnswerDiagnostics.Verdict
import com.lormevan.jemrec.answering.AnsweringMachine
import com.lormevan.jemrec.answering.EmergencyPause
import com.lormevan.jemrec.answering.Greeting
import com.lormevan.jemrec.answering.Greeting.Take.Silent
import com.lormevan.jemrec.answering.Greeting.Take.TooShort
import com.lormevan.jemrec.answering.Greeting.Take.Usable
import com.lormevan.jemrec.recorder.DaemonClient
import com.lormevan.jemrec.recorder.DaemonClient.TestArming
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong


/**
 * Global flag for a test being armed; while it is set, readPendingTest waits instead of reading
 * the stored test.
 */
internal val testArming = AtomicBoolean(false)

/**
 * Counts armings begun; when it changes, a waiter in readPendingTest stops waiting even if
 * testArming is still set, and reads again.
 */
internal val armingsBegun = AtomicLong()

internal val refusals = ConcurrentHashMap<Long, String>()

/**
 * say and tell are the two ways to show a message. told picks tell while shown() is true and say
 * otherwise, and recordTake uses say for a take dropped after its screen was left.
 */
internal class AnswerController(
    internal val app: Application,
    internal val scope: CoroutineScope,
    internal val say: (String) -> Unit,
    internal val quiet: () -> Job?,
    internal val tell: (String) -> Unit,
    private val shown: () -> Boolean,
) {
    // Time source for a take's start and its 31 s release deadline; takeStartedAt is read from
    // System.currentTimeMillis directly instead.
    internal val clock: () -> Long = { System.currentTimeMillis() }
    // Builds the AudioTrack for a preview from raw PCM; a null result means nothing is played.
    internal val previewOf: (ByteArray) -> AudioTrack? = Greeting::preview

    internal val _state = MutableStateFlow(
        AnswerUi(
            false, 20, true, 60, "default", emptyList(), null, null, false, false, false, 0L, false,
            null, true, null, false, emptyMap(), null, null, true, 0L, null, null, null, false,
        )
    )
    val state: StateFlow<AnswerUi> = _state.asStateFlow()

    // The track now playing, or null. playPreview sets it, and both playPreview's finally block
    // and stopPreview clear it; only the one that still finds this track resets the state.
    @Volatile private var preview: AudioTrack? = null
    // The job loading or playing a preview; cancelling it ends the wait in playPreview and runs
    // its cleanup.
    @Volatile private var previewing: Job? = null

    // Made once, so its identity marks this controller's preview in Greeting.previewStop and
    // previewEnded; a new lambda each time would never compare equal.
    internal val stopThis = { stopPreview() }

    val seeded: Boolean = false

    // If this is true when the recorder confirms the start, recordTake stops the recorder at once
    // and drops the take; startTake resets it for each new take.
    var dropWhenStarted = false

    // Identity of the current take. letGo only clears takeListening for this token, so a late
    // release of an older take leaves a newer one alone. takeBegan is the clock time the recorder
    // started, and is null until then.
    @Volatile internal var takeToken: Any? = null
    @Volatile internal var takeBegan: Long? = null
    // Holds the recordTake job and then the processTake job; its isActive check turns away
    // startTake.
    internal var take: Job? = null

    // The single coroutine in readPendingTest that waits for an arming to finish.
    internal var awaitingArming: Job? = null
    // The timer from watchTest; while it is active, readPendingTest leaves an armed test alone.
    private var testWatch: Job? = null

    // Sends the settings to the recorder on the screen's scope, passing alsoInstall through
    // unchanged.
    internal fun push(alsoInstall: Boolean = true) {
        scope.launch {
            DaemonClient.push(app, alsoInstall)
        }
    }

    // Judges what an unanswered test call says about the given arming. It returns UNANSWERED when
    // the recorder has no result or the result has no numeric arming, and ARMED when the result
    // names this arming.
    suspend fun afterNoAnswer(arming: Long): TestArming? {
        val result = DaemonClient.testResult(app) ?: return TestArming.UNANSWERED
        val armed = result["arming"]?.toLongOrNull() ?: return TestArming.UNANSWERED
        // A different arming answered: nothing can be said about this one.
        return if (armed == arming) TestArming.ARMED else null
    }

    // readTakeEnding later takes the kept message with getAndSet(null), so it is shown at most
    // once.
    fun ended(message: String) {
        _state.update { it.copy(greetingProblem = message) }
        // With the screen gone, keep the message for the next one to show.
        if (!scope.isActive) Greeting.ending.set(message)
    }

    // Returns true while an armed test is still in force. If the stored armed test matches the
    // shown one and has not expired, nothing changes. If an armed test has a new until, it is
    // shown and watched until it expires. Any other case, including an expired shown test, clears
    // the test and shows the question when the stored test is asking. Example: shown and stored
    // until 5000, now 6000, falls to the last case.
    fun followOther(): Boolean {
        val test = AnswerDiagnostics.pendingTest(app)
        val total = AnswerDiagnostics.results(app)
        if (test is PendingTest.Armed && test.until == _state.value.testUntil && _state.value.test == "armed" &&
            test.until > System.currentTimeMillis()
        ) return true
        if (test is PendingTest.Armed && test.until != _state.value.testUntil) {
            _state.update {
                withResults(
                    it.copy(test = "armed", testIncoming = test.incoming, testUntil = test.until, askHeard = null),
                    total,
                )
            }
            // If until has already passed, delay gets a non-positive time and returns at once, so
            // followOther runs again straight away.
            watchTest(test.until - System.currentTimeMillis())
            return true
        }
        _state.update {
            withResults(it.copy(test = null, askHeard = (test as? PendingTest.Asking)?.callType), total)
        }
        return false
    }

    // The answer is recorded only when takeQuestion accepts this caller; a FAILS verdict also
    // tries switching the route. In both cases the question is cleared and the results are
    // refreshed.
    fun heard(caller: String, got: Boolean) {
        if (AnswerDiagnostics.takeQuestion(app, caller)) {
            AnswerDiagnostics.record(app, caller, if (got) Verdict.WORKS else Verdict.FAILS, null)
            if (!got) tryTheOtherRoute(caller, tell)
        }
        _state.update { withResults(it.copy(askHeard = null), AnswerDiagnostics.results(app)) }
    }

    // The recorder ends a take on its own; the microphone stays claimed until it surely has.
    private fun holdUntilTheRecorderStopsByItself(token: Any, began: Long?) {
        // began + 31000 falls 500 ms after recordTake's own 30.5 s stop. Example: began 10000, now
        // 25000 gives letGo after 16000 ms. With no start time, the full 31 s is counted from now.
        val deadline = (began ?: clock()) + 31000L
        outliving.launch {
            delay(deadline - clock())
            letGo(token)
        }
    }

    // compareAndSet drops the claim only while this token still holds it, so a newer take's claim
    // survives.
    internal fun letGo(token: Any) {
        Greeting.takeHolder.compareAndSet(token, null)
        if (takeToken === token) {
            _state.update { it.copy(takeListening = false) }
        }
    }

    // Stops the recorder, then fetches and judges the take, and each failure before the write ends
    // with a message through ended. A null from stopTake means the stop is unconfirmed, so the
    // claim is held until the deadline. A 0 means the recorder stopped with nothing recorded.
    private suspend fun processTake(token: Any, began: Long?) {
        val stopped = DaemonClient.stopTake(app)
        if (stopped != null) letGo(token) else holdUntilTheRecorderStopsByItself(token, began)
        if (stopped == 0L) {
            ended("Nothing was recorded. Try again.")
            return
        }
        val bytes = DaemonClient.fetchTake(app)
        // Assessment runs on the Default dispatcher, off the calling thread.
        val take = withContext(Dispatchers.Default) { Greeting.assess(bytes) }
        val usable = when (take) {
            null -> {
                ended("The recorder did not send the take. Try again.")
                return
            }
            is Silent -> {
                ended("Nothing was heard. Hold the phone as for a call, and speak.")
                return
            }
            is TooShort -> {
                ended("That was too short for a greeting. Try again.")
                return
            }
            is Usable -> take
        }
        // runCatching turns a write failure into a Result, so the failure is logged and shown
        // instead of thrown.
        val saved = withContext(Dispatchers.IO) {
            runCatching { Greeting.file(app).writeBytes(usable.pcm) }
        }
        if (saved.isFailure) {
            Log.w("JemRec", "answer: the greeting could not be saved", saved.exceptionOrNull())
            ended("The greeting could not be saved. Is the phone's storage full?")
            return
        }
        stopPreview()
        // If the recorder does not accept the greeting, the file is still saved and its length
        // shown, and the later push passes sent = false as alsoInstall.
        val sent = DaemonClient.sendGreeting(app, usable.pcm)
        _state.update { it.copy(greetingSeconds = usable.seconds, greetingProblem = null) }
        if (!sent) tell("the recorder will get the new greeting when it next restarts")
        outliving.launch {
            DaemonClient.push(app, sent)
        }
    }

    // While testArming is set, this starts one waiter that polls every 100 ms until the flag
    // clears or another arming begins, then reads again. A call while that waiter runs does
    // nothing. Otherwise an Armed test is shown and watched only if no watch is running, an Asking
    // test sets the question, and no test clears it.
    fun readPendingTest() {
        if (seeded) return
        // While the state shows an arming in progress, nothing is read.
        if (_state.value.test == "arming") return
        if (testArming.get()) {
            val waiting = awaitingArming
            if (waiting == null || !waiting.isActive) {
                val begun = armingsBegun.get()
                awaitingArming = scope.launch {
                    // Capturing begun means that a newer arming also ends this wait, so the
                    // re-read sees it.
                    while (testArming.get() && armingsBegun.get() == begun) delay(100)
                    readPendingTest()
                }
                return
            }
        } else {
            when (val test = AnswerDiagnostics.pendingTest(app)) {
                is PendingTest.Armed -> {
                    val watching = testWatch
                    if (watching == null || !watching.isActive) {
                        _state.update {
                            it.copy(test = "armed", testIncoming = test.incoming, testUntil = test.until, askHeard = null)
                        }
                        watchTest(test.until - System.currentTimeMillis())
                        return
                    }
                }
                is PendingTest.Asking -> _state.update { it.copy(askHeard = test.callType) }
                null -> _state.update { it.copy(askHeard = null) }
            }
        }
    }

    fun readTakeEnding() {
        if (seeded) return
        val ending = Greeting.ending.getAndSet(null) ?: return
        _state.update { it.copy(greetingProblem = ending) }
    }

    // Reads every setting into one state copy. The reads sit inside update, whose lambda can run
    // again if the state changes at the same moment, so they and settleUpdates may repeat.
    fun reload() {
        if (seeded) return
        _state.update {
            val prefs = app.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
            val enabled = AnsweringMachine.enabled(app)
            val delay = AnsweringMachine.delay(app)
            val dndShort = prefs.getBoolean("answer_dnd_short", true)
            val longest = AnsweringMachine.longest(app)
            val sim = prefs.getString("answer_sim", "default") ?: "default"
            val defaultSim = prefs.getString("answer_default_sim", null)
            // The greeting is 16-bit mono PCM at 48 kHz.
            val seconds = if (Greeting.present(app)) Greeting.file(app).length() / 2.0 / 48000.0 else null
            val callTracking = prefs.getBoolean("call_tracking", true)
            val pausedUntil = EmergencyPause.pausedUntil(app)
            val stageOne = AnswerDiagnostics.stageOne(app)
            val results = AnswerDiagnostics.results(app)
            // settleUpdates runs before answer_cleared_by_update is read, in the same order as in
            // withResults.
            AnsweringMachine.settleUpdates(app)
            // A stored name that is not a Cleared value makes valueOf throw, which runCatching
            // turns into null.
            val cleared = prefs.getString("answer_cleared_by_update", null)
                ?.let { name -> runCatching { Cleared.valueOf(name) }.getOrNull() }
            it.copy(
                enabled = enabled,
                delay = delay,
                dndShort = dndShort,
                longest = longest,
                sim = sim,
                defaultSim = defaultSim,
                greetingSeconds = seconds,
                callTracking = callTracking,
                stageOne = stageOne,
                results = results,
                cleared = cleared,
                pausedUntil = pausedUntil,
            )
        }
    }

    // checking turns away a second call until the launched pushStageOne returns.
    fun runChecks(deep: Boolean = true) {
        if (_state.value.checking) return
        _state.update { it.copy(checking = true) }
        scope.launch {
            pushStageOne(deep)
            _state.update { it.copy(checking = false) }
        }
    }

    fun setEnabled(on: Boolean) {
        // Switching on is refused while blocked is set; switching off is always stored.
        if (on && _state.value.blocked != null) return
        app.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit { putBoolean("answer_on", on) }
        _state.update { it.copy(enabled = on) }
        push()
    }

    fun setLongest(seconds: Int) {
        // require throws IllegalArgumentException for a value outside AnsweringMachine.LONGEST,
        // before anything is stored.
        require(seconds in AnsweringMachine.LONGEST)
        app.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit { putInt("answer_longest_s", seconds) }
        _state.update { it.copy(longest = seconds) }
        push()
    }

    // Each step accepts an absent preview or job, and a stop or release on a track that has
    // already ended is caught.
    fun stopPreview() {
        previewing?.cancel()
        previewing = null
        preview?.let {
            try {
                it.stop()
                it.release()
            } catch (e: Throwable) {
                // Already stopped or released.
            }
        }
        preview = null
        Greeting.previewEnded(stopThis)
        _state.update { it.copy(playing = false) }
    }

    // Only the first call during a recording acts, since recordingTake is cleared at once. When
    // recordTake's own timer calls this, take?.cancel() cancels that calling coroutine. Nothing
    // here suspends, so the method still finishes and launches processing.
    fun stopTake() {
        if (!_state.value.recordingTake) return
        _state.update { it.copy(recordingTake = false) }
        take?.cancel()
        _state.update { it.copy(processingTake = true) }
        // With no token recorded, a new object is used, so maker and letGo still have an identity
        // to compare.
        val token = takeToken ?: Any()
        val began = takeBegan
        // While maker holds this token, startTake refuses; the finally block below clears it.
        Greeting.maker.value = token
        // The job runs on outliving rather than scope, so leaving the screen does not cut
        // processing short.
        take = outliving.launch {
            try {
                processTake(token, began)
            } finally {
                // The take is made, or given up: the next one may begin.
                Greeting.maker.compareAndSet(token, null)
                _state.update { it.copy(processingTake = false) }
            }
        }
    }

    // The value is stored and mirrored in the state only; no push follows, as with setDelay and
    // setDndShort.
    fun setSim(sim: String) {
        app.getSharedPreferences("jemrec", 0).edit().putString("answer_sim", sim).apply()
        _state.update { it.copy(sim = sim) }
    }

    fun setDelay(delay: Int) {
        // The same rule as setLongest, checked against AnsweringMachine.DELAYS.
        require(AnsweringMachine.DELAYS.contains(delay))
        app.getSharedPreferences("jemrec", 0).edit().putInt("answer_delay_s", delay).apply()
        _state.update { it.copy(delay = delay) }
    }

    fun setDndShort(dndShort: Boolean) {
        app.getSharedPreferences("jemrec", 0).edit().putBoolean("answer_dnd_short", dndShort).apply()
        _state.update { it.copy(dndShort = dndShort) }
    }

    /** Starts recording a new greeting take, unless a take or greeting job is already busy. */
    fun startTake() {
        // A local copy, so the check reads the field only once.
        val take = take
        // && binds tighter than ||, so this reads (take != null && take.isActive) ||
        // processingTake || takeListening.
        if (take != null && take.isActive || _state.value.processingTake ||
            _state.value.takeListening
        ) return
        // A new object for each tap, compared only by identity, so it marks this one take.
        val token = Any()
        val maker = Greeting.maker.value
        // Any maker already registered makes the tap return.
        if (maker != null && maker !== token) return
        val takeHolder = Greeting.takeHolder
        // Claim the greeting for this take; if someone else holds it, leave it alone.
        if (!takeHolder.compareAndSet(null, token) && takeHolder.value !== token) return
        // getAndSet(null) takes the preview stop callback and clears it in one step, so the
        // callback runs at most once from here.
        Greeting.previewStop.getAndSet(null)?.invoke()
        Greeting.ending.set(null)
        stopPreview()
        quiet()
        takeToken = token
        // takeBegan stays null until recordTake hears the recorder start; a stop before then
        // counts the 31 s from the stop.
        takeBegan = null
        dropWhenStarted = false
        // recordingTake is set before the job starts, so the state shows the take at once.
        _state.update { it.copy(recordingTake = true, takeListening = true) }
        // The Job is kept in take, and its isActive check above turns away a second tap
        // while it runs.
        this.take = scope.launch { recordTake(token) }
    }

    // If the recorder cannot start, the claim is released and a problem is shown. If
    // dropWhenStarted was set while starting, the recorder is stopped at once on outliving and the
    // take is dropped. Otherwise the start is recorded and, after 30500 ms, the take is stopped
    // here unless the user stopped it first; an earlier stopTake cancels this job during the
    // delay.
    internal suspend fun recordTake(token: Any) {
        val starting = DaemonClient.startTake(app)
        if (!starting) {
            letGo(token)
            _state.update {
                it.copy(
                    recordingTake = false,
                    greetingProblem = "The recorder could not start recording. Is it running?"
                )
            }
            return
        }

        val was = dropWhenStarted
        if (was) {
            val began = clock.invoke()
            outliving.launch {
                settleTake(token, began)
            }
            say("the greeting's take was stopped as its screen was left, and not kept")
            return
        }

        takeBegan = clock.invoke()
        _state.update {
            it.copy(
                recordingTake = true, takeStartedAt = System.currentTimeMillis(),
                greetingProblem = null
            )
        }
        // A cap on a take's length; the release deadline in holdUntilTheRecorderStopsByItself is
        // 500 ms later.
        delay(30500L)
        if (_state.value.recordingTake) {
            stopTake()
        }
    }

    /** Stops the recorder's take and lets the microphone go once the recorder has surely stopped. */
    internal suspend fun settleTake(token: Any, began: Long?) {
        if (DaemonClient.stopTake(app) != null) letGo(token) else holdUntilTheRecorderStopsByItself(token, began)
    }

    /** Deletes the greeting and switches answering off in the same step. */
    fun deleteGreeting() {
        // A take being processed or listened to, or a greeting still being made, must not be
        // deleted from under it.
        if (_state.value.processingTake || _state.value.takeListening ||
            Greeting.getTakeListening() || Greeting.making.value != null
        ) return
        // Any preview is stopped before its file is deleted.
        stopPreview()
        Greeting.file(app).delete()
        // apply writes in the background; the state update below does not wait for it.
        val editor = app.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit()
        editor.putBoolean("answer_on", false)
        editor.apply()
        // The state drops the greeting at once, while the recorder is told later on scope.
        _state.update { it.copy(enabled = false, greetingSeconds = null) }
        scope.launch { deleteGreetingBody() }
    }

    /** Plays the saved greeting, or stops it when it plays. */
    fun togglePreview() {
        if (_state.value.playing) {
            stopPreview()
            return
        }
        // A load still running from an earlier tap is cancelled before the new job replaces it in
        // previewing.
        previewing?.cancel()
        // The job's own scope is passed, so playPreview can see its own cancellation.
        previewing = scope.launch { playPreview(this) }
    }

    // Returns null when no greeting is present or the read throws.
    private fun buildPreview(): ByteArray? =
        runCatching { Greeting.file(app).takeIf { Greeting.present(app) }?.readBytes() }.getOrNull()

    // Loads the greeting on IO, builds a track and plays it until its length has passed. A track
    // made after cancellation, or while a take holds the microphone, is released without playing.
    // The scope parameter shadows the controller's scope.
    internal suspend fun playPreview(scope: CoroutineScope) {
        run controller@ {
            val pcm = withContext(Dispatchers.IO) { buildPreview() } ?: return@controller
            previewOf(pcm)?.also { track ->
                if (!scope.isActive) {
                    try {
                        track.stop()
                        track.release()
                    } catch (_: Throwable) {
                    }
                    return@controller
                }
                if (!Greeting.getTakeListening()) {
                    preview = track
                    // Take over the preview slot and stop whichever preview held it
                    val previous = Greeting.previewStop.getAndSet(stopThis)
                    if (previous != null && previous !== stopThis) {
                        previous()
                    }
                    _state.update { it.copy(playing = true) }
                    try {
                        // Play time is the PCM length plus 300 ms. For example, 144000 bytes / 2 /
                        // 48000 = 1.5 s gives 1800 ms.
                        val playMs = (pcm.size / 2.0 / 48000 * 1000).toLong() + 300
                        delay(playMs)
                    } finally {
                        // stopPreview may already have cleared and released this track; the state
                        // is reset only if the track is still the current one, and a second stop
                        // or release is caught.
                        if (preview === track) {
                            preview = null
                            Greeting.previewEnded(stopThis)
                            _state.update { it.copy(playing = false) }
                        }
                        try {
                            track.stop()
                            track.release()
                        } catch (_: Throwable) {
                        }
                    }
                    return@controller
                }
                try {
                    track.stop()
                    track.release()
                } catch (_: Throwable) {
                }
            }
        }
    }

    /**
     * Brings the screen in line with what is stored and what the recorder holds: the settings,
     * a take's ending, a pending test and the phone's SIMs.
     */
    suspend fun reconcile() {
        reload()
        readTakeEnding()
        readPendingTest()
        openedFetchSims()
    }

    /** Puts the question about a test call away unanswered. */
    fun dismissHeard() {
        _state.update { it.copy(askHeard = null) }
    }

    // Uses tell while the screen is shown, and say otherwise.
    fun told(message: String) {
        if (shown()) {
            tell(message)
            return
        }
        say(message)
    }

    // Switches between the music and screening routes after a failed test. It does so only if the
    // caller is not a mixer type, no other non-mixer entry has WORKS or LIKELY, and stageOne
    // supports the other route. Example: route music, results {caller: FAILS} and
    // stageOne.screening true give screening. The tell parameter shadows the field, and heard
    // passes the field.
    internal fun tryTheOtherRoute(caller: String, tell: (String) -> Unit) {
        val route = AnsweringMachine.route(app)
        val stageOne = _state.value.stageOne
        val results = AnswerDiagnostics.results(app)
        val mixers = AnswerDiagnostics.mixerTypes(app)
        // Switch only when nothing else has been heard to work on the current route.
        val other = when {
            caller in mixers -> null
            results.any { (key, verdict) ->
                key != caller && key !in mixers && (verdict == Verdict.WORKS || verdict == Verdict.LIKELY)
            } -> null
            route == "music" && stageOne != null && stageOne.screening -> "screening"
            route == "screening" && stageOne != null && (stageOne.inCallMusic || stageOne.audioUnread) -> "music"
            else -> null
        } ?: return
        AnsweringMachine.setRoute(app, other)
        push()
        tell("the greeting did not reach the call; the next test tries the other way")
    }

    // Any earlier timer is cancelled first, so only the latest expiry is watched.
    private fun watchTest(millis: Long) {
        testWatch?.cancel()
        testWatch = scope.launch {
            delay(millis)
            followOther()
        }
    }

    // Copies the given results and the current Cleared mark into ui, with settleUpdates run first.
    internal fun withResults(ui: AnswerUi, results: Map<String, Verdict>): AnswerUi {
        AnsweringMachine.settleUpdates(app)
        val cleared = app.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
            .getString("answer_cleared_by_update", null)
            ?.let { name -> runCatching { Cleared.valueOf(name) }.getOrNull() }
        return ui.copy(results = results, cleared = cleared)
    }

    internal companion object {
        // Work that has to finish even after the screen's own scope is gone.
        val outliving = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
