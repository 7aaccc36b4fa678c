/*
 * AnswerController is run against a real daemon, brought up the way the app starts it, through
 * RecorderSwitch and Revive. The cases share that one daemon and the Greeting file, and run in
 * name order because of this: c deletes the greeting, d writes and deletes it, and later cases
 * write it again. Each setUp points the prefs at RecorderStartTest's adbd port and this class's
 * token, builds a new controller, and calls daemonUp, which returns at once when the daemon
 * already answers. The until helper polls up to 10 s for the daemon's asynchronous replies, and
 * the class quits the daemon at the end so that the port is freed.
 */
package com.lormevan.jemrec.ui

import android.app.Application
import android.content.Context
import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.answering.AnswerDiagnostics
import com.lormevan.jemrec.answering.AnsweringMachine
import com.lormevan.jemrec.answering.Greeting
import com.lormevan.jemrec.recorder.DaemonClient
import com.lormevan.jemrec.recorder.RecorderStartTest
import com.lormevan.jemrec.recorder.RecorderSwitch
import com.lormevan.jemrec.recorder.Revive
import com.lormevan.jemrec.recorder.SelfTest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.sin

/**
 * The answering machine's page: its controller, as MainViewModel makes it, talking to the real
 * daemon, which the app starts through the adbd stand-in and stubs/device/app_process as
 * RecorderStartTest does. One daemon serves the cases in turn.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class AnswerControllerTest {
    private lateinit var app: Application
    private lateinit var answer: AnswerController
    /**
     * Messages from the controller's two reporting callbacks are gathered here, and case e looks
     * for its refusal message among them.
     */
    private val told = CopyOnWriteArrayList<String>()

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        app.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit {
            putInt("adb_port", RecorderStartTest.adbdPort)
            putString("daemon_token", TOKEN)
        }
        // The IO scope runs the controller's work off the test thread; the third argument gives
        // null and the trailing lambda true, as the second controller in case c repeats.
        answer = AnswerController(
            app, CoroutineScope(SupervisorJob() + Dispatchers.IO), { told += it }, { null }, { told += it },
        ) { true }
        runBlocking { daemonUp(app) }
    }

    @Test
    fun a_switchedOnItsSettingsAndGreetingReachTheDaemon() = runBlocking {
        // The greeting is a 2 s tone written as raw bytes before reload, so the controller sees
        // one present.
        Greeting.file(app).writeBytes(tone(2.0))
        passedChecks()
        answer.reload()

        answer.setEnabled(true)
        answer.setLongest(120)

        // Enabling is seen through the daemon's watch reply; its greeting byte count must equal
        // the local file's length, and its log must show the settings line with 120.
        until { DaemonClient.watch(app)?.answer == true }
        assertEquals(true, DaemonClient.watch(app)!!.greeting)
        assertEquals(Greeting.file(app).length(), DaemonClient.greetingBytes(app))
        until { daemonLog().contains("answering machine 1,120,music") }

        answer.setEnabled(false)
        until { DaemonClient.watch(app)?.answer == false }
    }

    @Test
    fun b_theChecksReadTheDaemonAndTheSimsAreListed() = runBlocking {
        // The checks run asynchronously; once checking is false, the stored stage-one string must
        // contain "sdk=35" and match the state's stageOne.
        answer.runChecks()
        until { !answer.state.value.checking }
        val stored = app.getSharedPreferences("jemrec", Context.MODE_PRIVATE).getString("answer_stage_one", null)
        assertNotNull(stored)
        assertTrue(stored!!.contains("sdk=35"))
        assertEquals(AnswerDiagnostics.stageOne(app), answer.state.value.stageOne)

        // reconcile stores answer_sim_count, which shows the SIMs were listed.
        answer.reconcile()
        assertTrue(app.getSharedPreferences("jemrec", Context.MODE_PRIVATE).contains("answer_sim_count"))
    }

    @Test
    fun c_aTakeIsRecordedOnTheDaemonJudgedKeptAndSynced() = runBlocking {
        // The greeting is deleted first, so only the take can create the file that is checked
        // below.
        Greeting.file(app).delete()
        answer.startTake()
        // The 1.5 s sleep starts only after the take has started, so the measured length falls
        // between 1 and 3 seconds.
        until { answer.state.value.takeStartedAt > 0L }
        Thread.sleep(1500)
        answer.stopTake()
        until { answer.state.value.greetingSeconds != null && !answer.state.value.processingTake }

        assertTrue(answer.state.value.greetingSeconds!! in 1.0..3.0)
        assertNull(answer.state.value.greetingProblem)
        assertFalse(answer.state.value.takeListening)
        // Equal lengths show the take was synced to the daemon.
        assertEquals(Greeting.file(app).length(), DaemonClient.greetingBytes(app))

        // A take stopped soon after it began is judged too short, and the kept greeting stays.
        val kept = Greeting.file(app).readBytes()
        val again = AnswerController(app, CoroutineScope(SupervisorJob() + Dispatchers.IO), { told += it }, { null }, { told += it }) { true }
        again.startTake()
        until { again.state.value.takeStartedAt > 0L }
        // A 200 ms take is short enough to be judged too short, and the exact message is checked.
        Thread.sleep(200)
        again.stopTake()
        until { again.state.value.greetingProblem != null && !again.state.value.processingTake }
        assertEquals("That was too short for a greeting. Try again.", again.state.value.greetingProblem)
        assertTrue(kept.contentEquals(Greeting.file(app).readBytes()))
    }

    @Test
    fun d_theGreetingIsPreviewedAndDeletedOnTheDaemonToo() = runBlocking {
        Greeting.file(app).writeBytes(tone(2.0))
        // The greeting is synced directly so the daemon holds it before preview and delete are
        // tried.
        assertTrue(DaemonClient.syncGreeting(app))
        answer.reload()

        answer.togglePreview()
        until { answer.state.value.playing }
        answer.togglePreview()
        until { !answer.state.value.playing }

        // The local file is gone as soon as deleteGreeting returns, but the daemon's copy reaches
        // 0 bytes only later, so it is polled.
        answer.deleteGreeting()
        assertFalse(Greeting.present(app))
        assertNull(answer.state.value.greetingSeconds)
        until { DaemonClient.greetingBytes(app) == 0L }
    }

    @Test
    fun e_aTestCallIsArmedAtTheDaemonAndAnEmergencyNumberRefused() = runBlocking {
        Greeting.file(app).writeBytes(tone(2.0))
        passedChecks()
        answer.reload()

        // An empty number with true arms a test, and both the stored pending test and the daemon's
        // "arming" entry must hold the same testUntil.
        SelfTest.call(answer, true, "")
        until { answer.state.value.test == "armed" }
        val until = answer.state.value.testUntil
        assertEquals(AnswerDiagnostics.PendingTest.Armed(true, until), AnswerDiagnostics.pendingTest(app))
        assertEquals(until.toString(), DaemonClient.testResult(app)!!["arming"])

        // "112" is refused with a message, and nothing is left arming.
        SelfTest.call(answer, false, "112")
        until { told.contains("an emergency number is never called for a test") }
        assertFalse(testArming.get())
    }

    @Test
    fun f_theCarriersForwardingIsAskedAndLengthened() = runBlocking {
        // The state is read right after the call with no waiting, so askCarrier has finished
        // before it returns.
        answer.askCarrier()
        assertFalse(answer.state.value.checkingCarrier)
        // The phone's carrier has no voicemail set: off.
        assertTrue(answer.state.value.carrier!!.endsWith("off"))

        answer.lengthenCarrier()
        // Lengthening with forwarding off leaves it reported as "unchanged off".
        assertTrue(answer.state.value.carrier!!.endsWith("unchanged off"))
        assertFalse(answer.state.value.checkingCarrier)
    }

    @Test
    fun g_theGoAheadForARingingCallReachesTheDaemonsMachine() = runBlocking {
        Greeting.file(app).writeBytes(tone(2.0))
        passedChecks()
        answer.reload()
        answer.setEnabled(true)
        until { DaemonClient.watch(app)?.answer == true }

        // No call rings on the daemon's side: the machine keeps the go-ahead for the ring to come.
        assertEquals("GO IDLE", AnsweringMachine.answeringMachineAnswer(app, System.currentTimeMillis()))
    }

    /**
     * This stage-one string has no missing permissions and in-call music set to 1, so the greeting
     * and enable paths pass their checks.
     */
    private fun passedChecks() = app.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit {
        // A phone whose checks passed: nothing missing, in-call music heard.
        putString("answer_stage_one", "perms= incallmusic=1 screening=0")
    }

    /**
     * The check is tried up to 100 times, 100 ms apart, and a final failing check fails the test
     * with "waited 10 s".
     */
    private fun until(check: suspend () -> Boolean) = runBlocking {
        for (i in 0 until 100) {
            if (check()) return@runBlocking
            Thread.sleep(100)
        }
        assertTrue("waited 10 s", check())
    }

    companion object {
        /** The daemon goes, so that the port is free for whoever comes next. */
        @AfterClass
        @JvmStatic
        fun quitTheDaemon() {
            // Quitting the daemon after the last case frees its port for the next test class or
            // run.
            DaemonClient.quit(ApplicationProvider.getApplicationContext())
        }

        /**
         * nanoTime in hex makes the token differ for each run, so an older daemon's token does not
         * match it.
         */
        val TOKEN = "a11ce" + java.lang.Long.toHexString(System.nanoTime())
        /**
         * JEMREC_DEVICE can move the device folder; otherwise it is target/device, whose
         * data-local-tmp folder holds daemon.log.
         */
        val device = File(System.getenv("JEMREC_DEVICE") ?: "target/device")

        /**
         * A missing log reads as an empty string, so until keeps polling rather than throwing.
         */
        fun daemonLog(): String =
            File(device, "data-local-tmp/daemon.log").takeIf { it.isFile }?.readText() ?: ""

        /** The daemon as the app starts it: over the adbd stand-in. */
        suspend fun daemonUp(app: Application) {
            // There are up to three attempts. Each waits up to 120 s (600 × 200 ms) for the port
            // to free, switches the recorder on, calls Revive.onSwitch, and then probes for 10 s
            // (50 × 200 ms).
            if (DaemonClient.probe(app) != null) return
            repeat(3) {
                // Another checkout's daemon may hold the port; this one's starts once it is free.
                for (i in 0 until 600) if (DaemonClient.portInUse()) Thread.sleep(200)
                RecorderSwitch.set(app, true)
                Revive.onSwitch(app, true)
                for (i in 0 until 50) {
                    if (DaemonClient.probe(app) != null) return
                    Thread.sleep(200)
                }
            }
            throw AssertionError("the daemon did not come up")
        }

        /** 16-bit mono PCM at 48 kHz: a tone at a quarter of full scale. */
        fun tone(seconds: Double, level: Double = 8000.0): ByteArray {
            // Each frame is one 16-bit sample, so 2.0 s gives 96000 frames and 192000 bytes; a
            // level of 8000 is about a quarter of 32767.
            val frames = (seconds * 48000).toInt()
            val out = ByteBuffer.allocate(frames * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until frames) out.putShort((level * sin(i * 2 * Math.PI * 440 / 48000)).toInt().toShort())
            return out.array()
        }
    }
}
