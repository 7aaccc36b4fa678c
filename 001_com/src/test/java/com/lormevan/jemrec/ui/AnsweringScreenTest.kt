package com.lormevan.jemrec.ui

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.answering.AnsweringMachine
import com.lormevan.jemrec.answering.EmergencyPause
import com.lormevan.jemrec.answering.Greeting
import com.lormevan.jemrec.capture.CallTrackerTest
import com.lormevan.jemrec.recorder.DaemonClient
import com.lormevan.jemrec.recorder.RecorderSwitch
import com.lormevan.jemrec.shell.InProcessDaemon
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The answering machine page's settings as MainViewModel's controller stores them, and what they do
 * to a call that rings through CallTracker, with the daemon in this process.
 */
@RunWith(RobolectricTestRunner::class)
class AnsweringScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs get() = app.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
    private lateinit var model: MainViewModel

    @Before
    fun setUp() {
        prefs.edit {
            putString("daemon_token", TOKEN)
            // A phone whose checks passed, with a greeting recorded.
            putString("answer_stage_one", "perms= incallmusic=1 screening=1")
        }
        RecorderSwitch.set(app, true)
        InProcessDaemon.start(TOKEN)
        Greeting.file(app).writeBytes(AnswerControllerTest.tone(2.0))
        model = MainViewModel(app)
        model.answer.reload()
        ShadowLog.clear()
    }

    @Test
    fun aRingingCallIsAnsweredAfterTheDelayChosenOnThePage() {
        model.answer.setEnabled(true)
        model.answer.setDelay(30)
        model.answer.setDndShort(true)
        until { runBlocking { DaemonClient.watch(app) }?.answer == true }
        assertEquals("answer after 30 s", ring())

        // Do Not Disturb silences this caller: the shorter delay.
        app.getSystemService(NotificationManager::class.java)!!
            .setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        assertEquals("answer after 5 s", ring())
        model.answer.setDndShort(false)
        assertEquals("answer after 30 s", ring())

        model.answer.setEnabled(false)
        assertEquals(null, ring())
    }

    @Test
    fun afterAnEmergencyCallItSaysWhyUntilThePageLiftsThePause() {
        model.answer.setEnabled(true)
        EmergencyPause.noteCall(app)
        model.answer.reload()
        assertEquals("not answering: paused after an emergency call", ring())

        // The page's Answer again, as its dialog's confirm button runs it.
        val dialog = mutableStateOf<AnswerDialog?>(AnswerDialog.RESUME)
        SettingsScreenActions(Haptics, model, dialog, 2).invoke()
        assertNull(dialog.value)
        assertNull(model.answer.state.value.pausedUntil)
        assertNull(EmergencyPause.pausedUntil(app))
        assertEquals("answer after 20 s", ring())
    }

    @Test
    fun aNoToTheHeardQuestionSendsTheOtherRouteToTheDaemon() {
        model.answer.setEnabled(true)
        until { ShadowLog.getLogs().any { it.msg == "session: answering machine 1,60,music" } }

        // The page asks after a test call whether the caller heard the greeting; they did not.
        prefs.edit { putString("answer_test", "asking 2G") }
        model.answer.readPendingTest()
        assertEquals("2G", model.answer.state.value.askHeard)
        model.answer.heard("2G", false)
        assertNull(model.answer.state.value.askHeard)
        until { ShadowLog.getLogs().any { it.msg == "session: answering machine 1,60,screening" } }
        assertEquals("screening", AnsweringMachine.route(app))
    }

    /** A call rings through CallTracker, as telecom hands it over; what the machine decided, or null. */
    private fun ring(): String? {
        ShadowLog.clear()
        CallTrackerTest.ring("${++calls}", System.currentTimeMillis() + calls)
        if (!AnsweringMachine.enabled(app)) return null
        var said: String? = null
        until {
            said = ShadowLog.getLogs().map { it.msg }.firstOrNull { it.startsWith(DECIDED) }?.removePrefix(DECIDED)
            said != null
        }
        return said
    }

    private fun until(check: () -> Boolean) {
        for (i in 0 until 100) {
            // The page's controller works on the model's scope, on the main thread.
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(100)
        }
        assertTrue("waited 10 s", check())
    }

    /** The view's haptics, which Robolectric has no motor for. */
    private object Haptics : HapticFeedback {
        override fun performHapticFeedback(hapticFeedbackType: HapticFeedbackType) {}
    }

    private var calls = 0

    companion object {
        const val TOKEN = "a115c0ee4"
        const val DECIDED = "calltrack: answering machine - "
    }
}
