package com.lormevan.jemrec.ui

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import com.lormevan.jemrec.recorder.RecorderHealth
import com.lormevan.jemrec.recorder.RecorderLifecycle
import com.lormevan.jemrec.recorder.Revive
import com.lormevan.jemrec.setup.Setup
import kotlinx.coroutines.flow.update

/**
 * The setup and recorder actions: finish or recheck the setup, start the recorder, and say in plain words
 * why the recorder would not start.
 */
internal class RetryFinish(private val setup: RecorderAndSetup) {

    /** Finishes the setup. */
    suspend fun finishSetup() = setup.finishSetupInternal()

    /**
     * Starts the recorder at the user's request and says whether it runs. When it does not, the stored
     * cause of the last failure picks the words; with no stored cause, JemRec is off or setup is unfinished.
     */
    suspend fun startRecorder() {
        // A false result falls through to explaining why, and both paths end in a refresh.
        if (RecorderLifecycle.revive(setup.app, null, Revive.Request.USER)) {
            setup.log.say("recorder running on 127.0.0.1:28472")
        } else {
            // The cause is read only while "recorder_down_since" is stored. A missing cause or a
            // name matching no Problem entry gives null.
            val cause = setup.app.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
                .takeIf { it.contains("recorder_down_since") }
                ?.let { it.getString("recorder_down_cause", null) }
                ?.let { name -> RecorderHealth.Problem.entries.firstOrNull { it.name == name } }
            // This expression has no else, so a new Problem entry needs its own words here. Null
            // covers both no stored cause and an unknown name.
            val why = when (cause) {
                null -> "JemRec is off, or setup has not finished"
                RecorderHealth.Problem.NO_WIFI -> "it needs Wi-Fi for a few seconds, or Start without Wi-Fi's port"
                RecorderHealth.Problem.WIFI_NOT_ALLOWED -> "Android has not allowed Wireless debugging on this Wi-Fi"
                RecorderHealth.Problem.PAIRING_LOST -> "JemRec cannot connect to Wireless debugging - the pairing may be gone"
                RecorderHealth.Problem.RESTART_FAILED -> "it would not start on this network"
            }
            setup.log.say("could not start the recorder: $why")
        }
        // The reading is refreshed whether or not the start worked, so the screen shows the
        // outcome.
        setup.reading.refresh()
    }

    /** Records that the background question has been asked, then rechecks the setup. */
    suspend fun markBackgroundAsked() {
        // Stored before the recheck so that the recheck already sees the flag.
        setup.app.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
            .edit { putBoolean("setup_background_asked", true) }
        setup.recheckSetup()
    }

    /** Records the user's word that Developer options are on, then rechecks the setup. */
    suspend fun confirmDeveloperOptions() {
        val app = setup.app
        Log.i("JemRec", "setup: Developer options are on, the user says")
        app.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
            .edit { putBoolean("setup_dev_options_confirmed", true) }
        setup.recheckSetup()
    }

    /** Resets the setup; on success clears the matching screen state, on failure says why. */
    suspend fun resetSetup() {
        // readySince is cleared to 0, and resetDone set for the screen to start afresh, only when
        // the reset succeeds. A failure leaves the state as it was.
        Setup.reset(setup.app)
            .onSuccess { setup.state.update { it.copy(readySince = 0L, resetDone = true) } }
            .onFailure { setup.log.say("could not reset: ${it.message}") }
    }

    /** Rechecks the setup. */
    suspend fun recheck() = setup.recheckSetup()
}
