/*
 * Checks the recorder-down notice that RecorderHealth posts under id 34. The tests cover the
 * action each Problem offers, and how the "recorder_down_alerted" preference marks a silent alert
 * and loses that mark when the notice is swiped away. The last case drives
 * RecorderLifecycle.revive against a port nobody listens on. It shows that the first failure only
 * stores a cause, and the notice appears once "recorder_down_since" is two minutes old.
 */
package com.lormevan.jemrec.recorder

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.adb.AdbIdentity
import com.lormevan.jemrec.adb.JemAdbConnectionManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

/** The recorder-down notice: what it offers, and swiping it away. */
@RunWith(RobolectricTestRunner::class)
class RecorderHealthTest {
    private lateinit var context: Context

    @Before
    fun setUp() {
        context = ApplicationProvider.getApplicationContext()
    }

    /**
     * Reads the notice back from Robolectric's NotificationManager shadow. It is null while
     * nothing has been posted.
     */
    private fun notice() = shadowOf(context.getSystemService(NotificationManager::class.java)!!).getNotification(34)

    @Test
    fun aLostPairingOffersToPairAgainAndSwipingItAwayKeepsItFromComingBackLoud() {
        RecorderHealth.say(context, RecorderHealth.Problem.PAIRING_LOST, RecorderHealth.Alert(silent = true, again = false))

        val notice = notice()
        assertEquals(listOf("Pair again"), notice.actions.map { it.title.toString() })
        val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
        // A silent alert is stored as the problem name with "|silent" after it.
        assertEquals("PAIRING_LOST|silent", prefs.getString("recorder_down_alerted", null))

        notice.deleteIntent.send()
        // Idling the main looper delivers the delete intent's broadcast before the preference is
        // read.
        shadowOf(Looper.getMainLooper()).idle()

        // After the swipe only the bare problem name is left.
        assertEquals("PAIRING_LOST", prefs.getString("recorder_down_alerted", null))
    }

    @Test
    fun offWifiTheNoticeOnlyExplains() {
        RecorderHealth.say(context, RecorderHealth.Problem.NO_WIFI, RecorderHealth.Alert(silent = false, again = false))

        assertEquals(0, notice().actions?.size ?: 0)
    }

    @Test
    fun aRecorderThatStaysDownIsToldOfOnlyAfterTwoMinutes() = runBlocking {
        val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
        // Set up, switched on, with an adb port where nothing listens any more.
        prefs.edit {
            putBoolean("setup_complete", true)
            // The server socket is closed at once, so the stored port belongs to nothing that
            // answers.
            putInt("adb_port", ServerSocket(0).use { it.localPort })
        }
        AdbIdentity.forget(context)
        JemAdbConnectionManager(context)
        RecorderSwitch.set(context, true)

        // The first failed revive posts nothing, but it records a cause.
        assertFalse(RecorderLifecycle.revive(context, null, Revive.Request.ROUTINE))
        assertNull("not yet", notice())
        assertNotNull(prefs.getString("recorder_down_cause", null))

        // Moving "recorder_down_since" back 120,000 ms makes the failure two minutes old.
        prefs.edit { putLong("recorder_down_since", System.currentTimeMillis() - 120_000L) }
        assertFalse(RecorderLifecycle.revive(context, null, Revive.Request.ROUTINE))

        assertEquals("JemRec is not recording calls", notice().extras.getString("android.title"))
        // Once the notice is shown, the cause that was stored is recorded as alerted.
        assertEquals(prefs.getString("recorder_down_cause", null), prefs.getString("recorder_down_alerted", null))
    }
}
