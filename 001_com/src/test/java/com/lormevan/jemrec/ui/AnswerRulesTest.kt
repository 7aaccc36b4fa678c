/*
 * Checks AnswerController's rules against the shared "jemrec" preferences and the EmergencyPause
 * and AnsweringMachine helpers, with no daemon. Each test writes preference keys, calls reload or
 * readPendingTest so the controller rereads them, and then reads the controller's state or the
 * helpers' stored values. Messages the controller passes out through its callbacks collect in
 * told.
 */
package com.lormevan.jemrec.ui

import android.app.Application
import android.content.Context
import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.answering.AnswerDiagnostics
import com.lormevan.jemrec.answering.AnsweringMachine
import com.lormevan.jemrec.answering.EmergencyPause
import com.lormevan.jemrec.answering.Greeting
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

/** The answering page's rules that need no recorder: why it cannot be switched on, the emergency pause, the heard question. */
@RunWith(RobolectricTestRunner::class)
class AnswerRulesTest {
    private lateinit var app: Application
    private lateinit var answer: AnswerController
    /**
     * Collects what the third and fifth constructor callbacks are given; a copy-on-write list,
     * since the controller's scope runs on Dispatchers.IO while the test thread reads it.
     */
    private val told = CopyOnWriteArrayList<String>()

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        // SupervisorJob keeps one failed child coroutine from cancelling the rest of the scope;
        // the other two callbacks return null and true.
        answer = AnswerController(
            app, CoroutineScope(SupervisorJob() + Dispatchers.IO), { told += it }, { null }, { told += it },
        ) { true }
    }

    private fun prefs() = app.getSharedPreferences("jemrec", Context.MODE_PRIVATE)

    @Test
    fun switchingOnIsRefusedUntilChecksTrackingAndAGreetingAllowIt() {
        // With no stored check result, the checks are the first reason given. The assertions after
        // it remove the reasons one at a time, in the order the controller reports them.
        answer.reload()
        assertEquals("Run the checks below first", answer.state.value.blocked)
        answer.setEnabled(true)
        assertFalse(AnsweringMachine.enabled(app))

        prefs().edit { putString("answer_stage_one", "perms=mute incallmusic=1") }
        answer.reload()
        assertEquals(
            "This phone does not let the recorder mute your microphone, so a caller would hear the room.",
            answer.state.value.blocked,
        )
        // Clearing the problem but turning call tracking off moves the block to tracking, ahead of
        // the missing greeting.
        prefs().edit { putString("answer_stage_one", "perms= incallmusic=1"); putBoolean("call_tracking", false) }
        answer.reload()
        assertEquals("Needs exact call tracking, in Settings", answer.state.value.blocked)
        prefs().edit { putBoolean("call_tracking", true) }
        answer.reload()
        assertEquals("Record a greeting first", answer.state.value.blocked)

        // A tone written as the greeting file clears the last reason, so blocked becomes null and
        // switching on now sticks.
        Greeting.file(app).writeBytes(AnswerControllerTest.tone(1.0))
        answer.reload()
        assertNull(answer.state.value.blocked)
        answer.setEnabled(true)
        assertTrue(AnsweringMachine.enabled(app))
    }

    @Test
    fun anEmergencyCallPausesForADayUnlessLifted() {
        val now = System.currentTimeMillis()
        EmergencyPause.noteCall(app, now)
        answer.reload()
        // The pause lasts 86_400_000 ms, 24 hours, from the call: a call noted at t gives t +
        // 86_400_000.
        assertEquals(now + 86_400_000L, answer.state.value.pausedUntil)
        // A later sighting pushes the end out.
        assertEquals(now + 3_600_000L + 86_400_000L, EmergencyPause.pausedUntil(app, now + 3_600_000L))

        // Lifted as the settings' resume does: the time it was lifted is kept.
        prefs().edit { putLong("emergency_resumed_at", now + 1) }
        // With the resume time stored after the call, reload finds no pause.
        answer.reload()
        assertNull(answer.state.value.pausedUntil)

        // A call a day ago has run its pause out; a new one starts it again.
        EmergencyPause.noteCall(app, now - 86_400_001L)
        // That call's pause ended at now - 1 (now - 86_400_001 + 86_400_000), already past, so no
        // pause is reported.
        assertNull(EmergencyPause.pausedUntil(app))
        EmergencyPause.noteCall(app, now)
        assertEquals(now + 86_400_000L, EmergencyPause.pausedUntil(app))
    }

    @Test
    fun emergencyNumbersAreKnownWhateverTheirFormatting() {
        // Dashes between the digits do not hide 112, and 911 is known too. An ordinary
        // international number and a lone # are not.
        assertTrue(EmergencyPause.isEmergencyNumber(app, "1-1-2"))
        assertTrue(EmergencyPause.isEmergencyNumber(app, "911"))
        assertFalse(EmergencyPause.isEmergencyNumber(app, "+44 20 7946 0000"))
        assertFalse(EmergencyPause.isEmergencyNumber(app, "#"))
    }

    @Test
    fun theHeardAnswerIsKeptAndANoTriesTheOtherRoute() {
        prefs().edit {
            putString("answer_test", "asking 2G")
            // The check result carries screening=1; the no below leaves the route at screening.
            putString("answer_stage_one", "perms= incallmusic=1 screening=1")
        }
        answer.reload()
        // readPendingTest turns the stored "asking 2G" into the question about 2G.
        answer.readPendingTest()
        assertEquals("2G", answer.state.value.askHeard)

        // A no records FAILS for 2G, clears the question, changes the route and sends exactly one
        // message.
        answer.heard("2G", false)
        assertEquals(mapOf("2G" to AnswerDiagnostics.Verdict.FAILS), answer.state.value.results)
        assertNull(answer.state.value.askHeard)
        assertEquals("screening", AnsweringMachine.route(app))
        assertEquals("the greeting did not reach the call; the next test tries the other way", told.single())

        // Asked again about a type that worked elsewhere: kept, and the route stays.
        prefs().edit { putString("answer_test", "asking 3G") }
        // A yes for 3G records WORKS without a further message, so told still holds one entry.
        answer.heard("3G", true)
        assertEquals(AnswerDiagnostics.Verdict.WORKS, answer.state.value.results["3G"])
        assertEquals(1, told.size)
    }
}
