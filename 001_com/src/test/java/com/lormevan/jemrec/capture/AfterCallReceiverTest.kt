/*
 * Sends the broadcasts that the after-call and health notices' buttons send, addressed to the
 * app's package. Each one is followed by running the main looper until idle, so the receiver has
 * handled it before the notice, the recording file or the "jemrec" preferences are checked.
 * setUp() writes a 64-byte file into the app's Recordings folder and an AfterCall.Call describing
 * it. send() puts that call's extras, from AfterCall.recordingOf, on each intent, so the receiver
 * knows which recording and which notice it acts on.
 */
package com.lormevan.jemrec.capture

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.calls.AfterCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The actions of the after-call and health notices, sent as the notices send them. */
@RunWith(RobolectricTestRunner::class)
class AfterCallReceiverTest {
    private lateinit var context: Context
    private lateinit var file: File
    private lateinit var call: AfterCall.Call

    @Before
    fun setUp() {
        context = ApplicationProvider.getApplicationContext()
        // The folder is created first, since writeBytes does not create missing parent
        // directories.
        file = File(context.filesDir, "Recordings/2026-12-16 10-00-00 in Ann.ogg").apply {
            parentFile!!.mkdirs()
            writeBytes(ByteArray(64))
        }
        call = AfterCall.Call(
            file.name, Uri.fromFile(file), file.path, 12.0, true, System.currentTimeMillis(),
            "Ann", AudioCheck.Verdict.WORKS, false,
        )
    }

    private fun send(action: String) {
        // setPackage makes the broadcast explicit to this app. Idling the main looper runs the
        // receiver before send returns.
        context.sendBroadcast(Intent(action).setPackage(context.packageName).putExtras(AfterCall.recordingOf(call)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val notices get() = context.getSystemService(NotificationManager::class.java)!!

    @Test
    fun deleteAsksFirstThenMovesTheRecordingToTheTrash() {
        // show reports true once the after-call notice is posted, and DELETE_ASK then replaces it
        // under the same id.
        assertTrue(AfterCall.show(context, call))

        send("com.lormevan.jemrec.aftercall.DELETE_ASK")
        val asking = shadowOf(notices).getNotification(AfterCall.idFor(call))
        // Asking swaps the notice's buttons for Delete and Keep and leaves the file alone.
        assertEquals(listOf("Delete", "Keep"), asking.actions.map { it.title.toString() })
        assertTrue(file.exists())

        send("com.lormevan.jemrec.aftercall.DELETE_CONFIRM")
        // The delete runs off the main thread: the file moves, then the notice goes.
        for (i in 0 until 100) if (file.exists() || shadowOf(notices).getNotification(AfterCall.idFor(call)) != null) Thread.sleep(50)
        assertFalse(file.exists())
        // The trashed copy stays in the same folder, its name prefixed with ".trashed-".
        assertTrue(file.parentFile!!.list()!!.any { it.startsWith(".trashed-") && it.endsWith(file.name) })
        assertTrue("the notice went with it", shadowOf(notices).getNotification(AfterCall.idFor(call)) == null)
    }

    @Test
    fun keepPutsTheAfterCallNoticeBack() {
        send("com.lormevan.jemrec.aftercall.DELETE_ASK")

        // Keep puts back the plain after-call notice, even though show was never called in this
        // case.
        send("com.lormevan.jemrec.aftercall.DELETE_CANCEL")

        val back = shadowOf(notices).getNotification(AfterCall.idFor(call))
        // The restored notice has no actions, unlike the asking one.
        assertTrue(back.actions.isNullOrEmpty())
        assertTrue(file.exists())
    }

    @Test
    fun dismissingTheHealthAlertDropsOnlyItsSilentMark() {
        val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
        // The stored value is a reason with a "|silent" suffix. Dismissal strips only the suffix,
        // leaving the reason.
        prefs.edit { putString("recorder_down_alerted", "PAIRING_LOST|silent") }

        context.sendBroadcast(Intent("com.lormevan.jemrec.health.DISMISSED").setPackage(context.packageName))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("PAIRING_LOST", prefs.getString("recorder_down_alerted", null))
    }

    @Test
    fun seenMissedCallsAreRememberedUpToTheTap() {
        val before = System.currentTimeMillis()

        context.sendBroadcast(Intent("com.lormevan.jemrec.missed.SEEN").setPackage(context.packageName))
        shadowOf(Looper.getMainLooper()).idle()

        val seen = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).getLong("missed_seen_until", 0L)
        // The stored time is at least the moment before the broadcast, so it records when the tap
        // happened.
        assertTrue(seen >= before)
    }
}
