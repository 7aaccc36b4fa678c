package com.lormevan.jemrec.capture

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.adb.AdbTransport
import com.lormevan.jemrec.calls.AfterCall
import com.lormevan.jemrec.capture.CallMonitorServiceTest.Companion.waitFor
import com.lormevan.jemrec.capture.CallMonitorServiceTest.Companion.wake
import com.lormevan.jemrec.recorder.DaemonClient
import com.lormevan.jemrec.recorder.RecorderStartTest
import com.lormevan.jemrec.recorder.RecorderSwitch
import com.lormevan.jemrec.recordings.RecordingLibrary
import com.lormevan.jemrec.ui.AnswerControllerTest
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowEnvironment
import stubs.media.MediaStoreProvider

/**
 * The recorder lost during a call the monitor follows: the real daemon, which the app starts through the
 * adbd stand-in and stubs/device/app_process as RecorderStartTest does, records a call on the phone and is
 * ended by its process id; the app starts it again, and it records the rest of the call. A call followed with
 * no recording is ended by the audio mode once the recorder is back.
 */
@RunWith(RobolectricTestRunner::class)
class RecorderLostTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** The daemon's process: the launcher that app_process started on this run's device folder. */
    private fun daemon(): ProcessHandle {
        val folder = "-Djemrec.folder=" + RecorderStartTest.device.absolutePath + "/data-local-tmp"
        return ProcessHandle.allProcesses().filter { process ->
            process.info().commandLine().orElse("").let { "DaemonLauncher" in it && folder in it }
        }.findFirst().orElseThrow()
    }

    /** The daemon's wakes through the am stand-in, one line each. */
    private fun wakes(): List<String> = File(RecorderStartTest.device, "am/intents").takeIf { it.isFile }?.readLines().orEmpty()

    /** The name in the first wake for [action] after the first [seen] wakes. */
    private fun woken(seen: Int, action: String): String {
        var line: String? = null
        waitFor("the daemon's $action") { line = wakes().drop(seen).firstOrNull { "act=$action " in it }; line != null }
        return line!!.replace(Regex(".* name=(\\S*).*"), "$1")
    }

    private val audio get() = app.getSystemService(AudioManager::class.java)!!

    /** The recorder switched on and its daemon up over the adbd stand-in, the phone's audio in a call, and the monitor. */
    private fun monitor(): ServiceController<CallMonitorService> {
        RecorderStartTest.paired(app)
        LastCallReport.set(app, RecordingMode.AUTOMATIC)
        // The daemon the other case revived may answer already, so the switch is not left to daemonUp.
        RecorderSwitch.set(app, true)
        runBlocking { AnswerControllerTest.daemonUp(app) }
        audio.mode = AudioManager.MODE_IN_CALL
        return Robolectric.buildService(CallMonitorService::class.java).create()
    }

    /** Ends the daemon by its pid; the monitor's notice says the recorder is started again. Returns the notice's text. */
    private fun lose(monitor: ServiceController<CallMonitorService>): () -> CharSequence {
        ProcessBuilder("kill", "-9", "${daemon().pid()}").start().waitFor()
        val notice = { shadowOf(shadowOf(monitor.get()).lastForegroundNotification).contentText }
        waitFor("the notice that the recorder is started again") { notice() == "Starting the recorder again" }
        return notice
    }

    @Test
    fun theMonitorTriesAgainAndTheAudioModeEndsTheCall() {
        val monitor = monitor()
        monitor.wake(CallMonitorService.CALL_STARTED, true, null, RecorderStartTest.TOKEN)
        // The answering machine's message, which the user takes: the daemon splits it off and says the call
        // goes on with nothing recorded. The message is closed, so the loss notes none.
        monitor.wake(CallMonitorService.MESSAGE_STARTED, true, null, RecorderStartTest.TOKEN)
        monitor.wake(CallMonitorService.CALL_STARTED, true, null, RecorderStartTest.TOKEN)

        val notice = lose(monitor)
        assertNull(app.getSharedPreferences("jemrec", Context.MODE_PRIVATE).getStringSet("lost_messages", null))
        assertTrue(AfterCall.notes(app).toString(), AfterCall.notes(app).none { it.startsWith("t:") })
        waitFor("the recorder back") { notice() == "Following this call" }

        // The phone's audio leaves the call: the call is checked with the recorder and, over, ended.
        audio.mode = AudioManager.MODE_NORMAL
        shadowOf(Looper.getMainLooper()).idle()
        waitFor("the monitor to stop") { shadowOf(monitor.get()).isStoppedBySelf }
    }

    @Test
    fun theRevivedRecorderRecordsTheRestOfTheCallAndBothPartsAreSaved() {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val monitor = monitor()

        // A wake without the recorder's token leaves a monitor idle.
        val stray = Robolectric.buildService(CallMonitorService::class.java).create()
        stray.wake(CallMonitorService.MESSAGE_STARTED, true, null, "not the recorder's")
        assertTrue(shadowOf(stray.get()).isStoppedBySelf)

        // A call on the phone, which the daemon records. The answering machine takes a message in it: the
        // daemon wakes the app for that with the message's start alone, and the monitor follows the call.
        val seen = wakes().size
        phone("offhook")
        woken(seen, CallMonitorService.CALL_STARTED)
        monitor.wake(CallMonitorService.MESSAGE_STARTED, true, null, RecorderStartTest.TOKEN)
        Thread.sleep(3000)
        assertFalse(shadowOf(monitor.get()).isStoppedBySelf)

        // The recorder goes during the message: the message is noted lost, and the call is noted as
        // accounted for, an incoming one at the message's time.
        val messageAt = monitor.get().messageStartedAt
        val notice = lose(monitor)
        assertEquals(setOf("$messageAt:-1:m"), app.getSharedPreferences("jemrec", Context.MODE_PRIVATE).getStringSet("lost_messages", null))
        assertTrue(AfterCall.notes(app).toString(), "t:$messageAt:in:0" in AfterCall.notes(app))
        waitFor("the recorder back, recording the rest") { notice() == "Recording this call" && CallMonitorService.heldNow.size == 1 }
        val rest = CallMonitorService.heldNow.single()

        // The phone's audio reads normal while the call is still on: the revived recorder records it, so
        // the call is not ended.
        audio.mode = AudioManager.MODE_NORMAL
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(4000)
        assertFalse(shadowOf(monitor.get()).isStoppedBySelf)

        // The other end hangs up: the daemon's end wakes the app, which saves both parts and stops.
        val before = wakes().size
        phone("idle")
        monitor.wake(CallMonitorService.CALL_ENDED, false, woken(before, CallMonitorService.CALL_ENDED), RecorderStartTest.TOKEN)
        waitFor("the monitor to stop") { shadowOf(monitor.get()).isStoppedBySelf }
        var saved = emptyList<Long>()
        waitFor("both parts saved") { saved = RecordingLibrary.list(app, RecordingLibrary.scan(app), false).map { it.durationMillis }; saved.size == 2 }
        val lengths = saved.sorted()
        assertTrue("$lengths (the rest is $rest)", lengths[0] >= 2_000 && lengths[1] >= 4_000)
    }

    @Test
    fun aFollowedMessageTheUserTakesIsHeldAsRecorded() {
        // The user takes the call from the answering machine, which the daemon goes on recording: the call
        // counts as recorded, so that a recorder lost after this is asked to record the rest.
        val monitor = monitor()
        monitor.wake(CallMonitorService.MESSAGE_STARTED, true, null, RecorderStartTest.TOKEN)
        monitor.wake(CallMonitorService.MESSAGE_TAKEN, true, null, RecorderStartTest.TOKEN)
        assertEquals("Recording this call", shadowOf(shadowOf(monitor.get()).lastForegroundNotification).contentText)
        monitor.destroy()
    }

    companion object {
        /** The phone's call lines, which the daemon's launcher follows (and a daemon started again finds). */
        fun phone(line: String) = File(RecorderStartTest.device, "phone-calls").appendText("$line\n")

        /** The revived daemon goes, so that the port is free for whoever comes next. */
        @AfterClass
        @JvmStatic
        fun quitTheDaemon() = runBlocking {
            // The phone's call is over for whoever comes next, whatever became of this one; the daemon
            // refuses to quit until it has seen that.
            phone("idle")
            val app = ApplicationProvider.getApplicationContext<Application>()
            for (i in 0 until 20) {
                DaemonClient.quit(app)
                Thread.sleep(500)
                if (DaemonClient.probe(app) == null) break
            }
            AdbTransport.close()
        }
    }
}
