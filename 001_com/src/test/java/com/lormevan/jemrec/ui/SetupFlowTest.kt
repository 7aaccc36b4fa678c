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
import android.os.Looper
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.adb.AdbTransport
import com.lormevan.jemrec.recorder.DaemonClient
import com.lormevan.jemrec.setup.PairingNotification
import com.lormevan.jemrec.setup.SetupStep
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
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

/**
 * Setup as a new user walks it, through MainViewModel and the actions the setup screen's buttons
 * run: each step shows and moves on, pairing with the code typed into the pairing notification
 * (the adbd stand-in checks it), connecting, and finishing with the daemon answering.
 */
@RunWith(RobolectricTestRunner::class)
class SetupFlowTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs get() = app.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
    private lateinit var model: MainViewModel
    private val step get() = model.state.value.step

    @Before
    fun newInstall() = runBlocking {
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
        model = MainViewModel(app)
    }

    @After
    fun quit() = runBlocking {
        DaemonClient.quit(app)
        AdbTransport.close()
    }

    /** Lets the main thread and the background work run until [done], or fails saying [what]. */
    private fun until(what: String, timeoutMs: Long = 90_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no $what; setup stands at $step" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    private fun at(expected: SetupStep) = until("step $expected") { step == expected && !model.state.value.busy }

    private fun freePort() = ServerSocket(0).use { it.localPort }

    /** The adbd stand-in with its pairing code, advertised as the phone advertises Wireless debugging. */
    private fun phone(pin: String) {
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

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** Types [code] into the pairing notification's Enter code box and sends it. */
    private fun enterCode(code: String) {
        val action = NotificationCompat.getAction(notifications().getNotification(2), 0)!!
        val intent = Intent(shadowOf(action.actionIntent).savedIntent)
        RemoteInput.addResultsToIntent(action.remoteInputs!!, intent, Bundle().apply { putString(PairingNotification.CODE, code) })
        val service = Robolectric.buildService(PairingService::class.java, intent).create().startCommand(0, 1).get()
        until("end of the pairing") { !service.running }
    }

    private fun said(): String? =
        notifications().getNotification(2).extras.getCharSequence(NotificationCompat.EXTRA_TEXT)?.toString()

    /** Walks a new install from its first step to pairing, as the buttons of each card do. */
    private fun toPairing() {
        // (Each card on the way is SetupScreenTest's.)
        model.start {}
        at(SetupStep.NEEDS_PERMISSIONS)
        // Allowed in Android's question; the activity resumes.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        model.onNotificationsPermission(true)
        model.onResume()
        at(SetupStep.NEEDS_DEBUGGING_CHOICE)
        model.dispatch(SetupChoice.DismissNotice) // Keep it
        at(SetupStep.NEEDS_KEEP_PAIRED_CHOICE)
        model.dispatch(keepPairingAlive())
        at(SetupStep.NEEDS_BACKGROUND_CHOICE)
        model.dispatch(SetupChoice.DismissNotice) // Not now
        at(SetupStep.NEEDS_DEVELOPER_OPTIONS)
        // The developer options card's carry-on, as the screen runs it.
        model.recorder.actions.run(Action.DEVELOPER_OPTIONS_ON) { RetryFinish(model.recorder).confirmDeveloperOptions() }
        at(SetupStep.NEEDS_PAIRING)
        assertFalse(prefs.getBoolean("hide_debug_notification", true))
        assertTrue(prefs.getBoolean("keep_paired_wish", false))
        // On the pairing step the notification with the Enter code box is waiting.
        assertNotNull(NotificationCompat.getAction(notifications().getNotification(2), 0)?.remoteInputs)
    }

    @Test
    fun theCodeFromTheNotificationPairsAndSetupFinishesWithTheRecorderRunning() {
        phone("482913")
        toPairing()
        enterCode("111111")
        assertTrue(said()!!.startsWith("That code did not work"))
        model.onResume()
        at(SetupStep.NEEDS_PAIRING)

        enterCode("482913")
        assertEquals("Done. Come back to JemRec.", said())
        // Back in the app: paired and connected, setup finishes by itself and the home screen shows.
        model.onResume()
        at(SetupStep.READY)
        assertNull(model.state.value.finishFailed)
        until("the daemon to answer") { DaemonClient.probe(app) != null }
    }

    @Test
    fun pairedButNotReachedConnectsFromTheConnectingCard() {
        phone("482913")
        toPairing()
        enterCode("482913")
        // The connection went away meanwhile, as after a restart.
        runBlocking { AdbTransport.close() }
        model.onResume()
        at(SetupStep.NEEDS_CONNECTION)
        // The connecting card's Try again.
        assertTrue(model.recorder.reconnecting.compareAndSet(false, true))
        model.recorder.actions.run(Action.CONNECT) { model.recorder.reconnect() }
        at(SetupStep.READY)
        assertFalse(model.recorder.reconnecting.get())
    }

    companion object {
        const val TOKEN = "5eed0f7e57a11ce0"
    }
}
