package com.lormevan.jemrec.ui

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Bundle
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.adb.AdbTransport
import com.lormevan.jemrec.recorder.DaemonClient
import com.lormevan.jemrec.recorder.DaemonLauncher
import com.lormevan.jemrec.setup.PairingNotification
import com.lormevan.jemrec.setup.Setup
import com.lormevan.jemrec.setup.SetupStep
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket

/**
 * Pairing as a new user does it: the code typed into the pairing notification's Enter code box
 * goes to PairingService, which finds the pairing window over mDNS (the phone's part, played here
 * through the NsdManager shadow) and pairs with the adbd stand-in; then setup connects and
 * finishes with the daemon running.
 */
@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs get() = app.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
    private fun freePort() = ServerSocket(0).use { it.localPort }

    @Before
    fun pairingStep() = runBlocking {
        AdbTransport.close()
        prefs.edit().clear().commit()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The launcher's entry, which the notification opens.
        val launcher = ComponentName(app, "com.lormevan.jemrec.MainActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        Settings.Global.putInt(app.contentResolver, "development_settings_enabled", 1)
        prefs.edit {
            putBoolean("hide_debug_notification", false)
            putBoolean("keep_paired_asked", true)
            putBoolean("setup_background_asked", true)
            putString("daemon_token", TOKEN)
        }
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

    /** Types [code] into the posted pairing notification's Enter code box and sends it. */
    private fun enterCode(code: String) {
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2)
        val action = NotificationCompat.getAction(posted, 0)!!
        val intent = Intent(shadowOf(action.actionIntent).savedIntent)
        RemoteInput.addResultsToIntent(action.remoteInputs!!, intent, Bundle().apply { putString(PairingNotification.CODE, code) })
        val service = Robolectric.buildService(PairingService::class.java, intent).create().startCommand(0, 1).get()
        for (i in 0 until 300) if (service.running) Thread.sleep(50)
        assertFalse("the pairing ended", service.running)
    }

    private fun said(): String? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2)
            .extras.getCharSequence(NotificationCompat.EXTRA_TEXT)?.toString()

    @Test
    fun theStandInsPinPairsThenSetupConnectsAndFinishes() = runBlocking {
        val port = freePort()
        val pairPort = freePort()
        val path = File("../stubs/device").absolutePath
        Thread {
            stubs.adbd.Adbd.main(arrayOf("--port", "$port", "--pair-port", "$pairPort", "--pin", "482913", "--path", path))
        }.apply { isDaemon = true }.start()
        Thread.sleep(300)
        advertise("adb-tls-pairing", pairPort)
        advertise("adb-tls-connect", port)
        assertEquals(SetupStep.NEEDS_PAIRING, Setup.step(app))
        PairingNotification.show(app)

        // A wrong code is refused and said so; setup stays on pairing.
        enterCode("111111")
        assertEquals(SetupStep.NEEDS_PAIRING, Setup.step(app))
        assertTrue(said()!!.startsWith("That code did not work"))

        enterCode("482913")
        assertEquals("Done. Come back to JemRec.", said())
        assertEquals(SetupStep.FINISHING, Setup.step(app))

        assertTrue(Setup.finish(app).isSuccess)
        assertEquals(SetupStep.READY, Setup.step(app))
        assertTrue(DaemonLauncher.isRunningConfirmed(app))
        assertNotNull("the daemon answers P", DaemonClient.probe(app))
        assertTrue(DaemonClient.quit(app))
    }

    companion object {
        const val TOKEN = "5eed0f7e57a11ce0"
    }
}
