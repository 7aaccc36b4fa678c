package com.lormevan.jemrec.recorder

import android.content.Context
import android.provider.Settings
import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.adb.AdbIdentity
import com.lormevan.jemrec.adb.AdbTransport
import com.lormevan.jemrec.adb.JemAdbConnectionManager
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
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicReference

/**
 * The recorder switched on and off, revived and asked to run a command, through the app's own
 * classes against the adbd stand-in, whose shell starts the real daemon through
 * stubs/device/app_process. One daemon serves the cases in turn; switching off comes last.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class RecorderStartTest {
    private lateinit var context: Context

    @Before
    fun setUp() {
        context = ApplicationProvider.getApplicationContext()
        // The setting that points the app at the phone's adb: here the stand-in's port.
        context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit {
            putInt("adb_port", adbdPort)
            putString("daemon_token", TOKEN)
        }
    }

    @Test
    fun a_switchingOnStartsTheDaemonAndHandsItTheMode() = runBlocking {
        // Developer options were switched off with the recorder: switching on puts them back.
        Settings.Global.putInt(context.contentResolver, "development_settings_enabled", 0)
        context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit { putString("debug_switches_off", "DEVELOPER_OPTIONS") }

        RecorderSwitch.set(context, true)
        Revive.onSwitch(context, true)

        assertNotNull("the daemon answers P", DaemonClient.probe(context))
        assertEquals(1, DaemonClient.watch(context)!!.mode)
        assertEquals(1, Settings.Global.getInt(context.contentResolver, "development_settings_enabled", 0))
        assertEquals(emptySet<DebugSwitch>(), Revive.switchedOff(context))
    }

    @Test
    fun b_aWrongTokenGetsNoAnswer() {
        context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit { putString("daemon_token", "0badc0de") }
        assertNull(DaemonClient.probe(context))
    }

    @Test
    fun c_aShellCommandRunsOverAdb() = runBlocking {
        assertEquals("42", DaemonLauncher.exec("echo $((6 * 7))").getOrThrow())
        val mark = File(device, "restarted")
        assertTrue(AdbTransport.restartAdbd("touch $mark", 5000L).isSuccess)
        for (i in 0 until 40) if (!mark.exists()) Thread.sleep(50)
        assertTrue(mark.exists())
        // The shell session the restart dropped is opened afresh.
        assertEquals("again", DaemonLauncher.exec("echo again").getOrThrow())
    }

    @Test
    fun d_reviveBringsBackADeadDaemon() = runBlocking {
        RecorderSwitch.set(context, true)
        assertTrue(DaemonClient.quit(context))
        awaitFreePort()
        assertFalse(DaemonLauncher.isRunningConfirmed(context))

        val connect = AtomicReference(AdbTransport.ConnectOutcome.NONE)
        assertTrue(Revive.reviveLocked(ReviveWorld.Live(context), null, Revive.Request.ROUTINE, connect))
        assertNotNull(DaemonClient.probe(context))
        assertEquals(1, DaemonClient.watch(context)!!.mode)
    }

    @Test
    fun e_turningAllOffLeavesDebuggingToTheDaemon() = runBlocking {
        File(device, "settings/global").mkdirs()
        File(device, "settings/global/adb_enabled").writeText("1\n")
        File(device, "settings/global/adb_wifi_enabled").writeText("1\n")
        context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit { putString("off_mode", "TURN_ALL_OFF") }

        RecorderSwitch.set(context, false)
        Revive.onSwitch(context, false)

        // On a phone adbd going off ends the daemon; the stand-in's settings only record it.
        val usb = File(device, "settings/global/adb_enabled")
        for (i in 0 until 40) if (usb.readText().trim() != "0") Thread.sleep(100)
        assertEquals("0", usb.readText().trim())
        assertEquals("0", File(device, "settings/global/adb_wifi_enabled").readText().trim())
        assertEquals(0, Settings.Global.getInt(context.contentResolver, "development_settings_enabled", 1))
        assertEquals(DebugSwitch.entries.toSet(), Revive.switchedOff(context))
    }

    @Test
    fun f_switchingOffQuitsTheDaemonAndHidesDebugging() = runBlocking {
        File(device, "settings/global").mkdirs()
        File(device, "settings/global/adb_enabled").writeText("1\n")
        File(device, "settings/global/adb_wifi_enabled").writeText("1\n")
        context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit { putString("off_mode", "HIDE_DEVELOPER") }

        RecorderSwitch.set(context, false)
        Revive.onSwitch(context, false)

        for (i in 0 until 40) if (DaemonClient.portInUse()) Thread.sleep(100)
        assertFalse("the daemon is gone", DaemonClient.portInUse())
        assertEquals("0", File(device, "settings/global/adb_wifi_enabled").readText().trim())
        assertEquals(0, Settings.Global.getInt(context.contentResolver, "development_settings_enabled", 1))
        assertEquals(setOf(DebugSwitch.DEVELOPER_OPTIONS, DebugSwitch.WIRELESS_DEBUGGING), Revive.switchedOff(context))
    }

    companion object {
        /** A token of this run's own, so that another checkout's run here cannot reach its daemon. */
        val TOKEN = java.util.UUID.randomUUID().toString().replace("-", "")

        /** Another checkout's run on this machine may hold the daemon's port for a while. */
        fun awaitFreePort() {
            val until = System.currentTimeMillis() + 180_000L
            while (DaemonClient.portInUse() && System.currentTimeMillis() < until) Thread.sleep(500)
        }

        /**
         * Setup done, the app pointed at the adbd stand-in, and its adb identity on disk as pairing
         * leaves it (each case has a files folder of its own).
         */
        fun paired(context: Context) {
            context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit {
                putInt("adb_port", adbdPort)
                putString("daemon_token", TOKEN)
                putBoolean("setup_complete", true)
            }
            AdbIdentity.forget(context)
            JemAdbConnectionManager(context)
        }

        /** The adb connection is the app's one; it does not outlive this class. */
        @JvmStatic
        @AfterClass
        fun closeAdb() = runBlocking { AdbTransport.close() }
        val device = File(System.getenv("JEMREC_DEVICE") ?: "target/device")

        /** The adbd stand-in, once for the class; its shells find stubs/device first on PATH. */
        val adbdPort: Int by lazy {
            awaitFreePort()
            val port = ServerSocket(0).use { it.localPort }
            val path = File("../stubs/device").absolutePath
            Thread {
                stubs.adbd.Adbd.main(arrayOf("--port", "$port", "--pin", "482913", "--allow-new-keys", "--path", path))
            }.apply { isDaemon = true }.start()
            Thread.sleep(300)
            port
        }
    }
}
