package com.lormevan.jemrec.capture

import android.content.Context
import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.work.workDataOf
import com.google.common.util.concurrent.Futures
import com.lormevan.jemrec.adb.AdbTransport
import com.lormevan.jemrec.recorder.DaemonClient
import com.lormevan.jemrec.recorder.DaemonLauncher
import com.lormevan.jemrec.recorder.RecorderStartTest
import com.lormevan.jemrec.recorder.RecorderSwitch
import com.lormevan.jemrec.ui.RecorderTile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import java.util.concurrent.Executors

/**
 * The keep-alive, the USB debugging watch and the tile against the adbd stand-in, whose shell
 * starts the real daemon through stubs/device/app_process. One daemon serves the cases in turn.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class KeepAliveTest {
    private lateinit var context: Context

    @Before
    fun setUp() {
        context = ApplicationProvider.getApplicationContext()
        // Each case pairs again through RecorderStartTest before WorkManager starts and the
        // recorder is switched on.
        RecorderStartTest.paired(context)
        // WorkManager starts as the app's androidx.startup provider starts it.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.lormevan.jemrec.androidx-startup")
        RecorderSwitch.set(context, true)
    }

    @Test
    fun a_theKeepAliveRevivesADeadDaemon() {
        // No daemon answers at the start; the first case depends on running first.
        assertNull("no daemon yet", DaemonClient.probe(context))

        // The worker runs at once with for_wifi false; success and an answering probe are
        // expected.
        val result = RecorderKeepAlive(context, parameters(workDataOf("for_wifi" to false))).doWork()

        assertEquals(ListenableWorker.Result.success(), result)
        assertNotNull("the daemon answers P", DaemonClient.probe(context))
        assertEquals(1, DaemonClient.watch(context)!!.mode)
    }

    @Test
    fun b_aUsbDebuggingChangeBringsItBackToo() = runBlocking {
        // The daemon left by a_ is quit. The loop waits up to 40 × 100 ms = 4 s for its port to
        // free, and fails nothing itself; the assert after it does.
        assertTrue(DaemonClient.quit(context))
        for (i in 0 until 40) if (DaemonClient.portInUse()) Thread.sleep(100)
        assertFalse(DaemonLauncher.isRunningConfirmed(context))

        // The watch gets the same for_wifi input as the keep-alive.
        val result = UsbDebuggingWatch(context, parameters(workDataOf("for_wifi" to false))).doWork()

        assertEquals(ListenableWorker.Result.success(), result)
        assertNotNull(DaemonClient.probe(context))
        // The watch re-armed itself for the next change.
        val again = WorkManager.getInstance(context).getWorkInfosForUniqueWork("jemrec.usbdebugging.watch").get()
        assertFalse(again.isEmpty())
    }

    @Test
    fun c_theTileSwitchesTheRecorderOff() {
        // create runs the tile's onCreate before onClick.
        val tile = Robolectric.buildService(RecorderTile::class.java).create().get()

        tile.onClick()
        // The off decision comes back to the main thread from its check.
        for (i in 0 until 40) if (RecorderSwitch.isOn(context)) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }

        assertFalse(RecorderSwitch.isOn(context))
        // Up to 60 × 100 ms = 6 s for the daemon to release its port after the switch-off.
        for (i in 0 until 60) if (DaemonClient.portInUse()) Thread.sleep(100)
        assertFalse("the daemon is gone", DaemonClient.portInUse())
    }

    companion object {
        @JvmStatic
        @AfterClass
        fun closeAdb() = runBlocking { AdbTransport.close() }

        /** A worker's parameters, with [input], as WorkManager hands them. */
        fun parameters(input: Data) = Executors.newSingleThreadExecutor().let { executor ->
            WorkerParameters(
                UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(),
                0, 0, executor, Dispatchers.Default, WorkManagerTaskExecutor(executor),
                object : WorkerFactory() {
                    override fun createWorker(a: Context, c: String, p: WorkerParameters): ListenableWorker? = null
                },
                ProgressUpdater { _, _, _ -> Futures.immediateVoidFuture() },
                ForegroundUpdater { _, _, _ -> Futures.immediateVoidFuture() },
            )
        }
    }
}
