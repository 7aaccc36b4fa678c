package com.lormevan.jemrec.capture

import android.app.Application
import android.media.AudioManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.adb.AdbTransport
import com.lormevan.jemrec.capture.CallMonitorServiceTest.Companion.waitFor
import com.lormevan.jemrec.capture.CallMonitorServiceTest.Companion.wake
import com.lormevan.jemrec.recorder.DaemonClient
import com.lormevan.jemrec.recorder.RecorderStartTest
import com.lormevan.jemrec.ui.AnswerControllerTest
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The recorder lost during a call the monitor follows: the real daemon, which the app starts through the
 * adbd stand-in and stubs/device/app_process as RecorderStartTest does, is ended by its process id.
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

    @Test
    fun theMonitorTriesAgainAndTheAudioModeEndsTheCall() {
        RecorderStartTest.paired(app)
        LastCallReport.set(app, RecordingMode.AUTOMATIC)
        runBlocking { AnswerControllerTest.daemonUp(app) }
        val audio = app.getSystemService(AudioManager::class.java)!!
        audio.mode = AudioManager.MODE_IN_CALL
        val monitor = Robolectric.buildService(CallMonitorService::class.java).create()
        monitor.wake(CallMonitorService.CALL_STARTED, true, null, RecorderStartTest.TOKEN)

        val pid = daemon().pid()
        ProcessBuilder("kill", "-9", "$pid").start().waitFor()
        val notice = { shadowOf(shadowOf(monitor.get()).lastForegroundNotification).contentText }
        waitFor("the notice that the recorder is started again") { notice() == "Starting the recorder again" }
        waitFor("the recorder back") { notice() == "Following this call" }

        // The phone's audio leaves the call: the call is checked with the recorder and, over, ended.
        audio.mode = AudioManager.MODE_NORMAL
        shadowOf(Looper.getMainLooper()).idle()
        waitFor("the monitor to stop") { shadowOf(monitor.get()).isStoppedBySelf }
    }

    companion object {
        /** The revived daemon goes, so that the port is free for whoever comes next. */
        @AfterClass
        @JvmStatic
        fun quitTheDaemon() = runBlocking {
            DaemonClient.quit(ApplicationProvider.getApplicationContext())
            AdbTransport.close()
        }
    }
}
