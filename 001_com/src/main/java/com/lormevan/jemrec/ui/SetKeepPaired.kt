package com.lormevan.jemrec.ui

import android.content.Context
import androidx.core.content.edit
import com.lormevan.jemrec.capture.DebugNotificationCleaner
import com.lormevan.jemrec.recorder.KeepPaired
import com.lormevan.jemrec.setup.Setup
import com.lormevan.jemrec.setup.SetupStep
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

/**
 * The keep-paired answer and the debug-notification choice: each stores the user's choice, acts on it,
 * and rechecks the setup while it is not yet READY.
 */
internal class SetKeepPaired(private val setup: RecorderAndSetup, private val keep: Boolean) {

    suspend fun askKeepPaired() {
        val app = setup.app
        app.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit {
            putBoolean("keep_paired_asked", true)
            putBoolean("keep_paired_wish", keep)
            // Clearing the refusal keeps an earlier refusal from outliving this new answer.
            remove("keep_paired_refused")
        }
        // act on the answer just given
        KeepPaired.carryOut(app)
        // Once READY, only the reading is refreshed. A full recheck runs only while setup is
        // unfinished.
        if (setup.state.value.step == SetupStep.READY) setup.reading.now() else setup.recheckSetup()
    }

    /**
     * Hides or shows the debugging notification. Hiding it on a finished setup first needs notification
     * access; the grant runs uncancellable, and if it fails the problem is shown and nothing is stored.
     */
    suspend fun applyDebugNotification() {
        val app: Context = setup.app
        // A grant is attempted only when hiding, setup is complete and access is missing.
        // Otherwise the problem is null.
        val problem = if (keep && Setup.isComplete(app) && !DebugNotificationCleaner.accessGranted(app)) {
            // The grant completes even if the caller is cancelled.
            withContext(NonCancellable) { Setup.grantNotificationAccess(app) }
        } else {
            null
        }
        // On failure nothing is stored, so the earlier choice stays in effect.
        if (problem != null) {
            setup.state.update {
                it.copy(debugNotificationProblem = problem)
            }
            return
        }
        // The choice is stored first so that apply() acts on the new value.
        app.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit {
            putBoolean("hide_debug_notification", keep)
        }
        DebugNotificationCleaner.apply(app)
        setup.state.update {
            it.copy(debugNotificationHidden = keep)
        }
        // only recheck while the setup is unfinished
        if (setup.state.value.step != SetupStep.READY) setup.recheckSetup()
    }
}
