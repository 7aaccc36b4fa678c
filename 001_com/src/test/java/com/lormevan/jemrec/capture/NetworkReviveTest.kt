/*
 * Sends NetworkReviveReceiver the Wi-Fi-back action and a boot broadcast, then reads which unique
 * works WorkManager holds. setUp starts WorkManager through the startup provider, forgets the adb
 * identity, constructs a JemAdbConnectionManager and switches the recorder on. The
 * "setup_complete" preference is what separates the two cases.
 */
package com.lormevan.jemrec.capture

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.core.content.edit
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.lormevan.jemrec.adb.AdbIdentity
import com.lormevan.jemrec.adb.JemAdbConnectionManager
import com.lormevan.jemrec.recorder.RecorderSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Wi-Fi back (the Wi-Fi watch's broadcast) and the phone's start, as NetworkReviveReceiver gets them. */
@RunWith(RobolectricTestRunner::class)
class NetworkReviveTest {
    private lateinit var context: Context

    @Before
    fun setUp() {
        context = ApplicationProvider.getApplicationContext()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.lormevan.jemrec.androidx-startup")
        AdbIdentity.forget(context)
        JemAdbConnectionManager(context)
        RecorderSwitch.set(context, true)
    }

    private fun names(vararg names: String): List<String> {
        val work = WorkManager.getInstance(context)
        // Keeps the given names that have at least one WorkInfo, in argument order, so the result
        // compares directly with a list.
        return names.filter { work.getWorkInfosForUniqueWork(it).get().isNotEmpty() }
    }

    private fun send(intent: Intent, tries: Int = 100, until: () -> Boolean) {
        context.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
        // Polls until holds, up to tries × 50 ms, without failing; the asserts after decide. With
        // { false } it just waits the full time, 20 × 50 ms = 1 s.
        for (i in 0 until tries) if (!until()) Thread.sleep(50)
    }

    @Test
    fun wifiBackQueuesTheWifiRunAndTheStartArmsTheKeepers() {
        context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit { putBoolean("setup_complete", true) }

        send(Intent(context, NetworkReviveReceiver::class.java).setAction("com.lormevan.jemrec.WIFI_BACK")) {
            names("jemrec.keepalive.wifi").isNotEmpty()
        }
        // Wi-Fi back queues only the Wi-Fi run, not the periodic one.
        assertEquals(listOf("jemrec.keepalive.wifi"), names("jemrec.keepalive.wifi", "jemrec.keepalive.periodic"))

        val keepers = arrayOf("jemrec.usbdebugging.watch", "jemrec.keepalive.periodic", "jemrec.keepalive.now")
        // The boot intent is implicit, so setPackage limits delivery to this app's receivers.
        send(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.packageName)) { names(*keepers).size == keepers.size }
        assertEquals(keepers.toList(), names(*keepers))
    }

    @Test
    fun beforeSetupNeitherArmsAnything() {
        send(Intent(context, NetworkReviveReceiver::class.java).setAction("com.lormevan.jemrec.WIFI_BACK"), 20) { false }
        send(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.packageName), 20) { false }

        // Without setup_complete neither broadcast leaves any of these works queued.
        assertTrue(names("jemrec.keepalive.wifi", "jemrec.usbdebugging.watch", "jemrec.keepalive.periodic").isEmpty())
    }
}
