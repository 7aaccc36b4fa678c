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

internal class AnswerController(
    private val app: Application,
    private val scope: CoroutineScope,
    private val say: (String) -> Unit,
    private val quiet: () -> Job?,
    private val tell: (String) -> Unit,
    private val shown: () -> Boolean,
) {
    internal val clock: () -> Long = { System.currentTimeMillis() }
    internal val previewOf: (ByteArray) -> AudioTrack = Greeting::preview

    private val _state = MutableStateFlow(
        AnswerUi(
            false, 20, true, 60, "default", emptyList(), null, null, false, false, false, 0L, false,
            null, true, null, false, emptyMap(), null, null, true, 0L, null, null, null, false,
        )
    )
    val state: StateFlow<AnswerUi> = _state.asStateFlow()

    @Volatile private var preview: AudioTrack? = null
    @Volatile private var previewing: Job? = null

    internal val stopThis = { stopPreview() }

    val seeded: Boolean = false

    var dropWhenStarted = false

    @Volatile private var takeToken: Any? = null
    @Volatile private var takeBegan: Long? = null
    private var take: Job? = null

    private var awaitingArming: Job? = null
    private var testWatch: Job? = null

    private fun push(alsoInstall: Boolean = true) {
        scope.launch {
            DaemonClient.push(app, alsoInstall)
        }
    }

    suspend fun afterNoAnswer(arming: Long): TestArming? {
        val result = DaemonClient.testResult(app) ?: return TestArming.UNANSWERED
        val armed = result["arming"]?.toLongOrNull() ?: return TestArming.UNANSWERED
        // A different arming answered: nothing can be said about this one.
        return if (armed == arming) TestArming.ARMED else null
    }

    fun ended(message: String) {
        _state.update { it.copy(message = message) }
        // With the screen gone, keep the message for the next one to show.
        if (!scope.isActive) Greeting.ending.set(message)
    }

    fun followOther(): Boolean {
        val test = AnswerDiagnostics.pendingTest(app)
        val total = AnswerDiagnostics.results(app)
        // A test with the same end time is already shown and watched, so it is not restarted.
        if (test is PendingTest.Armed && test.until != _state.value.testUntil) {
            _state.update {
                withResults(
                    it.copy(test = "armed", testIncoming = test.incoming, testUntil = test.until, asking = null),
                    total,
                )
            }
            // When the test window closes, followOther runs again to pick up its outcome. A window
            // already past fires at once.
            watchTest(test.until - System.currentTimeMillis())
            return true
        }
        _state.update {
            withResults(it.copy(test = null, asking = (test as? PendingTest.Asking)?.callType), total)
        }
        return false
    }

    fun heard(caller: String, got: Boolean) {
        if (AnswerDiagnostics.takeQuestion(app, caller)) {
            AnswerDiagnostics.record(app, caller, if (got) Verdict.WORKS else Verdict.FAILS, null)
            if (!got) tryTheOtherRoute(caller, tell)
        }
        _state.update { withResults(it.copy(asking = null), AnswerDiagnostics.results(app)) }
    }

    // The recorder ends a take on its own; the microphone stays claimed until it surely has.
    private fun holdUntilTheRecorderStopsByItself(token: Any, began: Long?) {
        // A take lasts at most 31 s from its start, so a take begun at t frees the microphone at t
        // + 31000 ms. If the start time is unknown, the count runs from now; if the deadline has
        // already passed, the delay returns at once.
        val deadline = (began ?: clock()) + 31000L
        outliving.launch {
            delay(deadline - clock())
            letGo(token)
        }
    }

    private fun letGo(token: Any) {
        // compareAndSet clears the holder only while it still holds this token, so a newer take's
        // claim survives a late release of an older one.
        Greeting.takeHolder.compareAndSet(token, null)
        // Only the current take may clear micHeld in the screen state.
        if (takeToken === token) {
            _state.update { it.copy(micHeld = false) }
        }
    }

    private suspend fun processTake(token: Any, began: Long?) {
        val stopped = DaemonClient.stopTake(app)
        // A non-null reply means the recorder confirmed the stop. Without one, the microphone
        // stays claimed until the recorder must have stopped by itself.
        if (stopped != null) letGo(token) else holdUntilTheRecorderStopsByItself(token, began)
        // A zero means the recorder stopped with nothing captured, so nothing is fetched.
        if (stopped == 0L) {
            ended("Nothing was recorded. Try again.")
            return
        }
        val bytes = DaemonClient.fetchTake(app)
        val take = withContext(Dispatchers.Default) { Greeting.assess(bytes) }
        val usable = when (take) {
            null -> {
                ended("The recorder did not send the take. Try again.")
                return
            }
            Silent -> {
                ended("Nothing was heard. Hold the phone as for a call, and speak.")
                return
            }
            TooShort -> {
                ended("That was too short for a greeting. Try again.")
                return
            }
            is Usable -> take
        }
        // The greeting is written locally before the recorder gets it, so a failed save never
        // leaves the recorder with a greeting the phone lacks.
        val saved = withContext(Dispatchers.IO) {
            runCatching { Greeting.file(app).writeBytes(usable.pcm) }
        }
        if (saved.isFailure) {
            Log.w("JemRec", "answer: the greeting could not be saved", saved.exceptionOrNull())
            ended("The greeting could not be saved. Is the phone's storage full?")
            return
        }
        // Stops any preview of the greeting being replaced before the new one goes out.
        stopPreview()
        val sent = DaemonClient.sendGreeting(app, usable.pcm)
        _state.update { it.copy(greetingSeconds = usable.seconds, message = null) }
        if (!sent) tell("the recorder will get the new greeting when it next restarts")
        outliving.launch {
            // Installs only when the recorder accepted the greeting.
            DaemonClient.push(app, sent)
        }
    }

    fun readPendingTest() {
        if (seeded) return
        // While arming is in progress the screen's own state wins over what is stored.
        if (_state.value.test == "arming") return
        if (testArming.get()) {
            // Only one waiter at a time. It polls every 100 ms until arming ends or another arming
            // begins, then reads again.
            val waiting = awaitingArming
            if (waiting == null || !waiting.isActive) {
                val begun = armingsBegun.get()
                awaitingArming = scope.launch {
                    while (testArming.get() && armingsBegun.get() == begun) delay(100)
                    readPendingTest()
                }
                return
            }
        } else {
            when (val test = AnswerDiagnostics.pendingTest(app)) {
                is PendingTest.Armed -> {
                    val watching = testWatch
                    // An active watch already covers this test, so its state is left alone.
                    if (watching == null || !watching.isActive) {
                        _state.update {
                            it.copy(test = "armed", testIncoming = test.incoming, testUntil = test.until, asking = null)
                        }
                        watchTest(test.until - System.currentTimeMillis())
                        return
                    }
                }
                is PendingTest.Asking -> _state.update { it.copy(asking = test.callType) }
                null -> _state.update { it.copy(asking = null) }
            }
        }
    }

    fun readTakeEnding() {
        if (seeded) return
        val ending = Greeting.ending.getAndSet(null) ?: return
        _state.update { it.copy(message = ending) }
    }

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
            AnsweringMachine.settleUpdates(app)
            // An unknown name gives null rather than an exception.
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

    fun runChecks(deep: Boolean) {
        // Prevents overlapping check runs. The flag clears once the run returns.
        if (_state.value.checking) return
        _state.update { it.copy(checking = true) }
        scope.launch {
            AnswerDiagnostics.runChecks(app, deep)
            _state.update { it.copy(checking = false) }
        }
    }

    fun setEnabled(on: Boolean) {
        // Enabling is refused while blocked, but disabling is always allowed.
        if (on && _state.value.blocked != null) return
        app.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit { putBoolean("answer_on", on) }
        _state.update { it.copy(enabled = on) }
        push()
    }

    fun setLongest(seconds: Int) {
        // Throws IllegalArgumentException for a value outside LONGEST, before anything is saved.
        require(seconds in AnsweringMachine.LONGEST)
        app.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit { putInt("answer_longest_s", seconds) }
        _state.update { it.copy(longest = seconds) }
        push()
    }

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
        // stopThis is one fixed lambda, so Greeting is handed the same instance on every call.
        Greeting.previewEnded(stopThis)
        _state.update { it.copy(playing = false) }
    }

    fun stopTake() {
        if (!_state.value.recordingTake) return
        // Clearing the flag first makes a second call return early.
        _state.update { it.copy(recordingTake = false) }
        take?.cancel()
        _state.update { it.copy(takeStopped = true) }
        // With no token recorded, a fresh one still gives processTake an identity to release.
        val token = takeToken ?: Any()
        val began = takeBegan
        Greeting.maker.value = token
        // Runs in outliving so the take is saved and the microphone released even after the
        // screen's scope ends.
        take = outliving.launch { processTake(token, began) }
    }

    fun told(message: String) {
        // A visible screen shows the message itself; otherwise it is spoken.
        if (shown()) {
            tell(message)
            return
        }
        say(message)
    }

    private fun tryTheOtherRoute(caller: String, tell: (String) -> Unit) {
        val route = AnsweringMachine.route(app)
        val stageOne = _state.value.stageOne
        val results = AnswerDiagnostics.results(app)
        val mixers = AnswerDiagnostics.mixerTypes(app)
        // Switch only when nothing else has been heard to work on the current route.
        val other = when {
            // A mixer-type caller never triggers a switch. Neither does another non-mixer caller
            // already marked WORKS or LIKELY.
            caller in mixers -> null
            results.any { (key, verdict) ->
                key != caller && key !in mixers && (verdict == Verdict.WORKS || verdict == Verdict.LIKELY)
            } -> null
            // From music, a switch happens only if stage one found screening; from screening, only
            // if it found in-call music or unread audio.
            route == "music" && stageOne != null && stageOne.screening -> "screening"
            route == "screening" && stageOne != null && (stageOne.inCallMusic || stageOne.audioUnread) -> "music"
            else -> null
        } ?: return
        AnsweringMachine.setRoute(app, other)
        push()
        tell("the greeting did not reach the call; the next test tries the other way")
    }

    private fun watchTest(millis: Long) {
        // Only one watch runs; a new test replaces the old timer.
        testWatch?.cancel()
        testWatch = scope.launch {
            delay(millis)
            followOther()
        }
    }

    private fun withResults(ui: AnswerUi, results: Map<String, Verdict>): AnswerUi {
        AnsweringMachine.settleUpdates(app)
        val cleared = app.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
            .getString("answer_cleared_by_update", null)
            ?.let { name -> runCatching { Cleared.valueOf(name) }.getOrNull() }
        return ui.copy(results = results, cleared = cleared)
    }

    private companion object {
        // Work that has to finish even after the screen's own scope is gone.
        val outliving = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
