/*
 * Drives the answering machine page against a daemon started in setUp, with each test tapping rows
 * and dialogs through ComposeTree. A tap either changes stored settings or reaches the daemon.
 * Stored settings are read back through AnsweringMachine, Greeting and the prefs. The daemon is
 * polled with until. Controller state under model.answer is waited on before asserting what the
 * page shows, and ComposeTree.settle lets the page redraw after each change.
 */
package com.lormevan.jemrec.ui

import android.app.Application
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.ComposeTree
import com.lormevan.jemrec.answering.AnsweringMachine
import com.lormevan.jemrec.answering.EmergencyPause
import com.lormevan.jemrec.answering.Greeting
import com.lormevan.jemrec.recorder.DaemonClient
import com.lormevan.jemrec.recorder.RecorderStartTest
import com.lormevan.jemrec.ui.theme.JemRecTheme
import com.lormevan.jemrec.ui.theme.Looks
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The answering machine page itself, drawn in the app's look with the real MainViewModel and the
 * real daemon (started as the app starts it, over the adbd stand-in), read and tapped as a user does.
 */
@RunWith(RobolectricTestRunner::class)
class AnsweringMachinePageTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs get() = app.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
    private lateinit var model: MainViewModel

    @Before
    fun setUp() {
        prefs.edit {
            // The app reaches the daemon through this port.
            putInt("adb_port", RecorderStartTest.adbdPort)
            // The same token the daemon was started with, so the client's handshake is accepted.
            putString("daemon_token", AnswerControllerTest.TOKEN)
            // Checks passed with screening=0, so the first reason the page gives is the missing
            // greeting.
            putString("answer_stage_one", "perms= incallmusic=1 screening=0")
        }
        runBlocking { AnswerControllerTest.daemonUp(app) }
        model = MainViewModel(app)
        // The app's own reading finds the recorder up.
        model.reading.refresh()
        // A plain ComponentActivity hosts only this page, built through Robolectric's full
        // create-start-resume setup.
        val page = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        page.setContent {
            JemRecTheme(Looks.state(page).collectAsState().value) {
                val state by model.state.collectAsState()
                AnsweringMachineScreen(state, model)
            }
        }
        // Tests start only once the page's state has seen the daemon running.
        ComposeTree.until { model.state.value.daemonRunning }
    }

    @Test
    fun itIsSwitchedOnAndSetFromItsRowsAndDialogs() {
        assertTrue(ComposeTree.shows("Record a greeting first"))
        // The greeting is written straight to its file; reconcile makes the controller take it in
        // before the switch is tapped.
        Greeting.file(app).writeBytes(AnswerControllerTest.tone(2.0))
        runBlocking { model.answer.reconcile() }
        ComposeTree.tap("Answering machine")
        assertTrue(AnsweringMachine.enabled(app))
        assertTrue(ComposeTree.shows("Answers the phone calls you don't take, after 20 seconds"))
        // Being stored on the phone is not enough. The wait goes on until the daemon's own watch
        // reports answering.
        until { runBlocking { DaemonClient.watch(app) }?.answer == true }

        ComposeTree.tap("Answer after")
        ComposeTree.tap("30 seconds")
        assertEquals(30, AnsweringMachine.delay(app))
        assertTrue(ComposeTree.shows("after 30 seconds"))

        ComposeTree.tap("With Do Not Disturb on")
        ComposeTree.tap("The same delay")
        // The default true in getBoolean makes this pass only if false was actually stored.
        assertFalse(prefs.getBoolean("answer_dnd_short", true))

        // No limit asks first; only its confirmation stores it, and the daemon gets it.
        ComposeTree.tap("Longest message")
        ComposeTree.tap("No limit")
        // Until confirmed, the stored longest message stays at its earlier 60 seconds while the
        // dialog asks.
        assertEquals(60, AnsweringMachine.longest(app))
        assertTrue(ComposeTree.shows("No limit?"))
        ComposeTree.tap("Allow it")
        assertEquals(0, AnsweringMachine.longest(app))
        assertTrue(ComposeTree.shows("No limit - it hangs up after 30 seconds of silence"))
        // The daemon's log line shows the setting reached it.
        until { AnswerControllerTest.daemonLog().contains("answering machine 1,0,music") }
    }

    @Test
    fun aGreetingIsRecordedPlayedAndDeletedWithItsButtons() {
        assertTrue(ComposeTree.shows("No greeting yet"))
        ComposeTree.tap("Record", exact = true)
        until { ComposeTree.shows("Speak now. Tap Stop when you are done (30 seconds at most).") }
        // A take of some seconds, so its playing outlasts the frames run before Stop is tapped.
        Thread.sleep(4000)
        ComposeTree.tap("Stop")
        // processingTake stays true while the take is turned into the greeting. Settle then lets
        // the page redraw before asserting.
        until { !model.answer.state.value.processingTake }
        ComposeTree.settle()
        // On failure the message lists every text on the page.
        assertTrue(ComposeTree.texts().toString(), ComposeTree.shows("Your greeting"))
        assertTrue(Greeting.present(app))
        assertTrue(ComposeTree.shows("Tap to play it"))
        // The daemon holds as many greeting bytes as the file has.
        assertEquals(Greeting.file(app).length(), runBlocking { DaemonClient.greetingBytes(app) })

        ComposeTree.tap("Tap to play it")
        // Each tap waits for playing to change, since playback starts and stops off the test
        // thread.
        until { model.answer.state.value.playing }
        ComposeTree.tap("Playing - tap to stop")
        until { !model.answer.state.value.playing }

        ComposeTree.tap("Delete")
        assertFalse(Greeting.present(app))
        assertTrue(ComposeTree.shows("No greeting yet"))
        // The file goes at once, but the daemon's copy is polled until it reports 0 bytes.
        until { runBlocking { DaemonClient.greetingBytes(app) } == 0L }
    }

    @Test
    fun theChecksTheCarrierAndATestCallRunFromTheirRows() {
        ComposeTree.tap("Checks")
        until { !model.answer.state.value.checking && model.answer.state.value.stageOne != null }
        ComposeTree.settle()
        val checked = model.answer.state.value.stageOne!!
        // Either outcome of the checks is accepted, as long as the page shows it: the pass line or
        // stageOne's problem.
        assertTrue(ComposeTree.shows(if (checked.possible) "Passed: this phone can play a greeting" else checked.problem!!))

        ComposeTree.tap("Carrier voicemail")
        ComposeTree.tap("Ask")
        until { model.answer.state.value.carrier != null && !model.answer.state.value.checkingCarrier }
        ComposeTree.settle()
        // The phone's carrier has no voicemail set: off, and the row no longer offers to ask.
        assertTrue(model.answer.state.value.carrier!!.endsWith("off"))
        assertFalse(ComposeTree.shows("Tap to ask your carrier"))

        // The test call needs a greeting and passed checks.
        prefs.edit { putString("answer_stage_one", "perms= incallmusic=1 screening=0") }
        // Set again after the Checks row ran, together with a greeting, so the test call can be
        // armed.
        Greeting.file(app).writeBytes(AnswerControllerTest.tone(2.0))
        runBlocking { model.answer.reconcile() }
        ComposeTree.tap("Test call")
        ComposeTree.tap("Wait for a call")
        until { model.answer.state.value.test == "armed" }
        ComposeTree.settle()
        assertTrue(ComposeTree.shows("Waiting for someone to call, until"))
        // The page's deadline, testUntil, is the value the daemon keeps under arming.
        assertEquals(model.answer.state.value.testUntil.toString(), runBlocking { DaemonClient.testResult(app) }!!["arming"])
    }

    @Test
    fun itsDialogsLiftTheEmergencyPauseAndTakeTheHeardAnswer() {
        Greeting.file(app).writeBytes(AnswerControllerTest.tone(2.0))
        runBlocking { model.answer.reconcile() }
        ComposeTree.tap("Answering machine")
        // The pause is noted after switching on, and reconcile brings it into the page.
        EmergencyPause.noteCall(app)
        runBlocking { model.answer.reconcile() }
        assertTrue(ComposeTree.shows("Paused after an emergency call, until"))

        ComposeTree.tap("Answer again now")
        assertTrue(ComposeTree.shows("Answer calls again?"))
        // exact = true picks the dialog's button and not the "Answer again now" row.
        ComposeTree.tap("Answer again", exact = true)
        assertNull(EmergencyPause.pausedUntil(app))
        assertFalse(ComposeTree.shows("Answer again now"))

        // After a test call the page asks whether the caller heard the greeting.
        prefs.edit { putString("answer_test", "asking 2G") }
        model.answer.readPendingTest()
        assertTrue(ComposeTree.shows("Did the caller hear your greeting?"))
        ComposeTree.tap("Yes")
        assertNull(model.answer.state.value.askHeard)
        assertFalse(ComposeTree.shows("Did the caller hear your greeting?"))
        // Yes is recorded as WORKS and shown with its network type.
        assertTrue(ComposeTree.shows("2G: WORKS"))
    }

    private fun until(check: () -> Boolean) {
        // At most 100 rounds, each settling the page and then sleeping 100 ms; the final check
        // asserts with the page's texts in its message.
        for (i in 0 until 100) {
            ComposeTree.settle(100)
            if (check()) return
            // The daemon answers on its own threads, in real time.
            Thread.sleep(100)
        }
        assertTrue("waited; the page shows ${ComposeTree.texts()}", check())
    }

    companion object {
        /** The daemon goes, so that the port is free for whoever comes next. */
        @AfterClass
        @JvmStatic
        fun quitTheDaemon() {
            // Runs once, after every test in this class.
            DaemonClient.quit(ApplicationProvider.getApplicationContext())
        }
    }
}
