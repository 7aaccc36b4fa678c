package com.lormevan.jemrec.ui

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.core.content.edit
import com.lormevan.jemrec.Prefs
import com.lormevan.jemrec.recorder.Admit
import com.lormevan.jemrec.recorder.DaemonClient
import com.lormevan.jemrec.recorder.RecorderLifecycle
import com.lormevan.jemrec.recorder.RecorderSwitch
import com.lormevan.jemrec.recorder.Revive
import com.lormevan.jemrec.recorder.Trigger
import com.lormevan.jemrec.recorder.admit
import com.lormevan.jemrec.setup.PairingNotification
import com.lormevan.jemrec.setup.Setup
import com.lormevan.jemrec.setup.SetupStep
import com.lormevan.jemrec.system.AutoStart
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Turns the recorder on and off and walks the first-run setup.
 */
internal class RecorderAndSetup(
    val app: Application,
    private val scope: kotlinx.coroutines.CoroutineScope,
    val state: MutableStateFlow<UiState>,
    val log: ActionLog,
    val actions: Actions,
    val reading: Reading,
    private val lookForAdb: suspend (Long) -> Unit,
) {
    private var pairingWatch: Job? = null
    /**
     * Turning the switch off also cancels any pairing watch still running. A turn from outside the app (the
     * tile) did not set the state first, as setEnabled does: once its work on RecorderSwitch.background has
     * ended, the state is read again, as the Record key's path does. Turning on from outside shows the
     * start under way until then, as the key does.
     */
    val stopWatchingSwitch = Prefs.watch(app, "recorder_enabled") { started ->
        if (!started) pairingWatch?.cancel()
        val outside = started != state.value.enabled
        if (outside && started) starts.begin()
        state.update { it.copy(enabled = started) }
        // Dispatched, so the turn that stored the switch has handed its work on before the join.
        if (outside) scope.launch(Dispatchers.Main) {
            try {
                RecorderSwitch.background.coroutineContext.job.children.forEach { it.join() }
                reading.now()
            } finally {
                if (started) starts.end()
            }
        }
    }

    val stopWatchingDebugSwitches = Prefs.watch(app, "debug_switched_off") { off ->
        state.update { it.copy(debuggingOff = off) }
    }
    val stopWatchingHiding = Prefs.watch(app, "hide_debug_notification") { hidden ->
        state.update { it.copy(debugNotificationHidden = hidden) }
    }
    private val awaitingRecorder = AtomicBoolean(false)
    val askingForWifi = AtomicBoolean(false)

    val reconnecting = AtomicBoolean(false)

    // Guards against two background revives running at once.
    private val reviving = AtomicBoolean(false)

    // The STARTING promise that lights the connecting line.
    val starts = StartsUnderWay(state)

    /**
     * Sort out the first-run setup, leaving the screen to render whatever that decides.
     */
    suspend fun checkSetup() {
        val gates = RecorderLifecycle.gates(app)
        // The recorder is armed only when admit returns Go for the setup check.
        if (admit(Trigger.SETUP_CHECK, gates) is Admit.Go) RecorderLifecycle.arm(app, Trigger.SETUP_CHECK)
        DaemonClient.pushMode(app)
        val key = withContext(Dispatchers.IO) { Setup.step(app) }
        // The background choice brings its own label and instruction for the screen.
        val choosing = key == SetupStep.NEEDS_BACKGROUND_CHOICE
        val school = if (choosing) withContext(Dispatchers.IO) { AutoStart.screen(app) } else null
        val oplusSwitch = withContext(Dispatchers.IO) { needsOplusPermissionStep(app) }
        state.update {
            // pairingLost stays set only while the step is not READY; reaching READY clears it.
            val setupChanged = it.pairingLost && key != SetupStep.READY
            it.copy(
                step = key,
                pairingLost = setupChanged,
                backgroundLabel = school?.label,
                backgroundInstruction = school?.instruction,
                systemOptimizationSwitch = oplusSwitch,
            )
        }

        if (key == SetupStep.NEEDS_PAIRING) {
            PairingNotification.show(app)
        } else {
            // Not on the pairing step, so there is nothing to warn about.
            app.getSystemService(NotificationManager::class.java)?.cancel(2)
        }

        // A setup left at FINISHING is completed here instead of waiting for the user.
        if (key == SetupStep.FINISHING) finishSetupInternal()
        reading.now()
        // Checked after the fresh reading, so daemonRunning reflects the recorder as it is now.
        if (key == SetupStep.READY && state.value.enabled && !state.value.daemonRunning) {
            reviveInBackground(Revive.Request.ROUTINE)
        }
    }

    /**
     * Finish the setup and turn the recorder on, reporting a failure as the screen's message.
     */
    suspend fun finishSetupInternal() {
        state.update { it.copy(step = SetupStep.FINISHING, finishFailed = null) }
        Setup.finish(app)
            .onSuccess { log.say("recorder started") }
            .onFailure { t ->
                log.say("could not finish setup: ${t.message}")
                state.update { it.copy(finishFailed = t.message ?: "something went wrong") }
            }
        // Either way, read back the step the setup now reports.
        state.update { it.copy(step = withContext(Dispatchers.IO) { Setup.step(app) }) }
    }

    fun pairAgain() {
        Log.i("JemRec", "setup: pairing again at the user's request")
        app.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit {
            remove("setup_complete")
            remove("setup_paired")
        }
        app.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit {
            remove("adb_refused_in_a_row")
            remove("recorder_down_since")
            remove("recorder_down_alerted")
            remove("recorder_down_cause")
        }

        // Drop the notification already posted under this id; a failure here is ignored.
        try {
            app.getSystemService(NotificationManager::class.java)?.cancel(34)
        } catch (t: Throwable) {
        }

        // pairingLost is set here and cleared by checkSetup only once the step comes back READY.
        state.update { it.copy(screen = Screen.HOME, paired = false, pairingLost = true) }
        scope.launch { checkSetup() }
    }

    /**
     * Re-read the setup. If that fails while the list is unread, take a fresh reading before passing the
     * failure on.
     */
    suspend fun recheckSetup() {
        runCatching { checkSetup() }
            .onFailure {
                // runCatching also catches cancellation; rethrowing it keeps the caller's
                // cancellation from being treated as a setup failure.
                if (it is CancellationException) throw it
                if (state.value.listUnread) {
                    try {
                        reading.now()
                    } catch (e: Throwable) {
                        // Same rule for the fallback reading: cancellation passes through, any
                        // other failure is only logged so the original one is still thrown.
                        if (e is CancellationException) throw e
                        Log.w("JemRec", "a reading after the setup check failed failed too", e)
                    }
                }
                // The setup check's failure always reaches the caller, whether or not a fallback
                // reading was taken.
                throw it
            }
    }

    /**
     * Revive the recorder after a port change, then take a fresh reading.
     */
    suspend fun reviveForThePort() {
        // Records whether the start callback ran, so the finally block ends only a start that was
        // actually begun.
        val claimedStart = AtomicBoolean(false)
        try {
            RecorderLifecycle.revive(
                app,
                // Lights the connecting line only once the recorder is actually coming.
                {
                    claimedStart.set(true)
                    starts.begin()
                },
                Revive.Request.ROUTINE,
            )
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            Log.w("JemRec", "the port change's revive failed", t)
        } finally {
            if (claimedStart.get()) starts.end()
        }
        reading.now()
    }

    /**
     * Start the recorder in the background if setup is done, the switch says it should be running, it is
     * not, and the list is not unread.
     */
    fun reviveIfDown(request: Revive.Request) {
        val state = state.value
        if (state.step != SetupStep.READY) return
        if (state.enabled && !state.daemonRunning && !state.listUnread) {
            reviveInBackground(request)
        }
    }

    fun reviveInBackground(request: Revive.Request) {
        // Never two at once.
        if (!reviving.compareAndSet(false, true)) return
        // Begun before the launch so the line lights at once; the finally block below ends it on
        // success, failure or cancellation.
        starts.begin()
        scope.launch {
            try {
                val started = RecorderLifecycle.revive(app, {}, request)
                // A fresh reading is taken only when the revive returns a non-null result.
                if (started != null) reading.now()
            } catch (t: CancellationException) {
                throw t
            } catch (t: Throwable) {
                Log.w("JemRec", "the revive failed somewhere", t)
            } finally {
                starts.end()
                // Released last, so a new revive can claim the slot only after this one has ended
                // its start.
                reviving.set(false)
            }
        }
    }

    /**
     * Turn the recorder on or off. The state takes the new value at once, before the switch is saved.
     */
    fun setEnabled(on: Boolean) {
        // Only turning on lights the connecting line; turning off leaves it as it is.
        if (on) starts.begin()
        state.update { it.copy(enabled = on) }
        RecorderSwitch.set(app, on)
        val appContext = app.applicationContext
        // Runs on RecorderSwitch.background rather than this scope; the action below waits for it
        // through SetEnabled, which also ends the start begun above, so its reading sees the outcome.
        val test = RecorderSwitch.background.launch { Revive.onSwitch(appContext, on) }
        val action = if (on) Action.TURN_ON else Action.TURN_OFF
        actions.run(action) {
            SetEnabled(test, this, on).run()
            reading.now()
        }
    }

    // setup:
    /** The finishing card's Try again: finishes the setup once more. */
    fun retryFinish() {
        actions.run(Action.FINISH_SETUP) { RetryFinish(this).finishSetup() }
    }

    /** The pairing card's second button: the pairing notification, with its Enter code box, posted again; setup read again. */
    suspend fun pairFromShade() {
        PairingNotification.show(app)
        recheckSetup()
    }
}
