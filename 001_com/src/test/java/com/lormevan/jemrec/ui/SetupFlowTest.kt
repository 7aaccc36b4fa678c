package com.lormevan.jemrec.ui

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Bundle
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.ComposeTree
import com.lormevan.jemrec.MainActivity
import com.lormevan.jemrec.adb.AdbTransport
import com.lormevan.jemrec.recorder.DaemonClient
import com.lormevan.jemrec.recorder.RecorderHealth
import com.lormevan.jemrec.setup.PairingNotification
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/**
 * Setup as a new user walks it from MainActivity: each step's card shows and its buttons move
 * setup on, pairing with the code typed into the pairing notification (the adbd stand-in checks
 * it), connecting, and finishing with the daemon answering and the home screen shown. Each class
 * below holds one walk, so it runs in a JVM of its own (a class a JVM): recorder work left under
 * way by another walk cannot hold up setup's check.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp-xxhdpi")
abstract class SetupFlow {
    protected val app: Application = ApplicationProvider.getApplicationContext()
    protected val prefs get() = app.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
    protected lateinit var activity: ActivityController<MainActivity>

    @Before
    fun newInstall() = runBlocking {
        // Frames come only as the test lets time pass: setup's spinner turns for as long as its
        // check runs, and with each frame bringing the next at once the activity's start waited.
        ShadowChoreographer.setPaused(true)
        AdbTransport.close()
        prefs.edit().clear().commit()
        prefs.edit().putString("daemon_token", TOKEN).commit()
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The phone hides whether Developer options are on, so setup asks.
        Settings.Global.putInt(app.contentResolver, "development_settings_enabled", 0)
        // The launcher's entry, which the pairing notification opens.
        val launcher = ComponentName(app, "com.lormevan.jemrec.MainActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
    }

    @After
    fun quit() = runBlocking {
        DaemonClient.quit(app)
        AdbTransport.close()
    }

    /** Waits until the screen shows [text]. */
    protected fun shows(text: String) {
        // The model's checks run off the main thread: up to a minute and a half for them.
        for (i in 0 until 90) if (ComposeTree.shows(text)) return else Thread.sleep(500)
        throw AssertionError("the screen never showed \"$text\": ${ComposeTree.texts()}")
    }

    /** Leaves the app for a moment and comes back to it. */
    protected fun backInTheApp() {
        activity.pause().resume()
    }

    private fun freePort() = ServerSocket(0).use { it.localPort }

    /** The adbd stand-in with its pairing code, advertised as the phone advertises Wireless debugging. */
    protected fun phone(pin: String) {
        val port = freePort()
        val pairPort = freePort()
        val path = File("../stubs/device").absolutePath
        Thread {
            stubs.adbd.Adbd.main(arrayOf("--port", "$port", "--pair-port", "$pairPort", "--pin", pin, "--path", path))
        }.apply { isDaemon = true }.start()
        Thread.sleep(300)
        advertise("adb-tls-pairing", pairPort)
        advertise("adb-tls-connect", port)
    }

    /** Plays the phone advertising [type] on [port]: answers each discovery the app starts. */
    private fun advertise(type: String, port: Int) {
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        Thread {
            val answered = HashSet<NsdManager.DiscoveryListener>()
            while (true) {
                for (listener in nsd.getDiscoveryListeners("_$type._tcp") ?: emptyList()) {
                    if (!answered.add(listener)) continue
                    val found = NsdServiceInfo().apply { serviceName = "adb-stand-in"; serviceType = "_$type._tcp" }
                    listener.onServiceFound(found)
                    for (resolve in nsd.getResolveListeners(found) ?: emptyList()) {
                        resolve.onServiceResolved(NsdServiceInfo().apply {
                            serviceName = "adb-stand-in"
                            host = InetAddress.getLoopbackAddress()
                            setPort(port)
                        })
                    }
                }
                Thread.sleep(20)
            }
        }.apply { isDaemon = true }.start()
    }

    protected fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** Types [code] into the pairing notification's Enter code box and sends it; [again] is sent while it pairs. */
    protected fun enterCode(code: String, again: String? = null) {
        val action = NotificationCompat.getAction(notifications().getNotification(2), 0)!!
        fun typed(code: String) = Intent(shadowOf(action.actionIntent).savedIntent).also {
            RemoteInput.addResultsToIntent(action.remoteInputs!!, it, Bundle().apply { putString(PairingNotification.CODE, code) })
        }
        val intent = typed(code)
        assertNotNull("the app declares the service the code goes to", app.packageManager.resolveService(intent, 0))
        val controller = Robolectric.buildService(PairingService::class.java, intent).create().startCommand(0, 1)
        val service = controller.get()
        if (again != null) {
            controller.withIntent(typed(again)).startCommand(0, 2)
            assertFalse("a code sent while pairing leaves the service on", shadowOf(service).isStoppedBySelf)
        }
        for (i in 0 until 1_800) if (service.running) Thread.sleep(50)
        assertFalse("the pairing ended", service.running)
        if (again != null) assertEquals("the pairing stops the service with the newest start", 2, shadowOf(service).stopSelfId)
    }

    protected fun said(): String? =
        notifications().getNotification(2).extras.getCharSequence(NotificationCompat.EXTRA_TEXT)?.toString()

    /** Walks a new install from its first step to pairing, tapping each card's buttons. */
    protected fun toPairing() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        shows("Allow permissions")
        // Allowed in Android's question; back in the app.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        backInTheApp()
        shows("Debugging stays on")
        ComposeTree.tap("Keep it")
        shows("Keep JemRec paired")
        ComposeTree.tap("Keep it paired")
        shows("Let JemRec keep running")
        ComposeTree.tap("Not now")
        shows("Turn on Developer options")
        shows("This phone does not tell JemRec whether Developer options are on")
        ComposeTree.tap("Carry on")
        // Wireless debugging is off on this phone: the pairing card starts with the switches.
        shows("Turn on debugging and pair")
        assertTrue(ComposeTree.shows("tap Enter code on the JemRec notification"))
        assertFalse(prefs.getBoolean("hide_debug_notification", true))
        assertTrue(prefs.getBoolean("keep_paired_wish", false))
        // On the pairing step the notification with the Enter code box is waiting.
        assertNotNull(NotificationCompat.getAction(notifications().getNotification(2), 0)?.remoteInputs)
    }

    companion object {
        const val TOKEN = "5eed0f7e57a11ce0"
    }
}

/** The whole walk: a wrong code refused, the right one pairs, and setup ends on the recordings. */
class SetupFlowTest : SetupFlow() {
    @Test
    fun aNewInstallPairsWithTheCodeFromTheNotificationAndOpensOnTheRecordings() {
        phone("482913")
        toPairing()
        enterCode("111111")
        assertTrue(said()!!.startsWith("That code did not work"))
        backInTheApp()
        shows("Turn on debugging and pair")

        enterCode("482913", again = "482913")
        assertEquals("Done. Come back to JemRec.", said())
        // Back in the app: paired and connected, setup finishes by itself and the home screen shows.
        backInTheApp()
        for (i in 0 until 180) if (!ComposeTree.texts().contains("Recordings")) Thread.sleep(500)
        assertTrue(ComposeTree.texts().contains("Recordings"))
        for (i in 0 until 180) if (DaemonClient.probe(app) == null) Thread.sleep(500)
        assertNotNull("the daemon answers", DaemonClient.probe(app))
    }
}

/** Paired but not reached: the connecting card's Try again connects. */
class SetupConnectingTest : SetupFlow() {
    @Test
    fun pairedButNotReachedConnectsFromTheConnectingCard() {
        phone("482913")
        toPairing()
        enterCode("482913")
        // The connection went away meanwhile, as after a restart; both switches are on.
        runBlocking { AdbTransport.close() }
        Settings.Global.putInt(app.contentResolver, "adb_enabled", 1)
        Settings.Global.putInt(app.contentResolver, "adb_wifi_enabled", 1)
        backInTheApp()
        shows("Finish connecting")
        ComposeTree.tap("Try again")
        for (i in 0 until 180) if (!ComposeTree.texts().contains("Recordings")) Thread.sleep(500)
        assertTrue(ComposeTree.texts().contains("Recordings"))
    }
}

/** Pair again on the lost-pairing notice goes back to the pairing card. */
class PairAgainTest : SetupFlow() {
    @Test
    fun pairAgainOnTheLostPairingNoticeGoesBackToThePairingCard() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        prefs.edit {
            putBoolean("hide_debug_notification", false)
            putBoolean("keep_paired_asked", true)
            putBoolean("setup_background_asked", true)
            putBoolean("setup_dev_options_confirmed", true)
            putBoolean("setup_paired", true)
            putBoolean("setup_complete", true)
        }
        RecorderHealth.say(app, RecorderHealth.Problem.PAIRING_LOST, RecorderHealth.Alert(silent = false, again = false))
        val pairAgain = notifications().getNotification(34).actions.single { it.title == "Pair again" }
        activity = Robolectric.buildActivity(MainActivity::class.java, shadowOf(pairAgain.actionIntent).savedIntent).setup()
        shows("Wireless debugging no longer lets JemRec in")
        assertFalse(prefs.contains("setup_complete"))
        assertNull(notifications().getNotification(34))
    }
}
