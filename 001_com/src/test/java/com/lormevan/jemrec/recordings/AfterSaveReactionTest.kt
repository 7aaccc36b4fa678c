package com.lormevan.jemrec.recordings

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.calls.AfterCall
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What the app does after each kind of save outcome. */
@RunWith(RobolectricTestRunner::class)
class AfterSaveReactionTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs get() = app.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
    private val told = ArrayList<String>()

    private fun react(outcome: RecordingSaver.Outcome) = runBlocking {
        react(SavePlan(), app, outcome, NAME, true, AfterSave.Collector.HANG_UP, false) { told += it }
    }

    @Test
    fun failedEmptyThenSaved() {
        // A failed save tells its reason and counts the failure; the recording stays to be tried again.
        react(RecordingSaver.Outcome.Failed("The recording was cut off while it was fetched."))
        assertEquals(listOf("The recording was cut off while it was fetched."), told)
        assertTrue(prefs.getStringSet("failing_recordings", null)!!.single().matches(Regex("$NAME\\|\\d+\\|1")))

        // No audio: the user is told, the call is marked not recorded and noted as 0 seconds.
        react(RecordingSaver.Outcome.Empty)
        assertEquals("No call audio came through. Some phones do not allow calls to be recorded.", told.last())
        assertEquals(setOf(NAME), prefs.getStringSet("not_recorded_for", null))
        assertTrue("r:1700000000000:in:0" in AfterCall.notes(app))
        assertEquals(emptySet<String>(), prefs.getStringSet("failing_recordings", null))

        // Saved: the not-recorded mark goes and the after-call notice tells of the recording.
        react(RecordingSaver.Outcome.Saved(
            "20231114_221320_in.ogg", 61.0, Uri.parse("content://media/external_primary/audio/media/1"), null,
            true, 1_700_000_000_000, false, false, -1,
        ))
        assertEquals(2, told.size)
        assertEquals(null, prefs.getStringSet("not_recorded_for", null))
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Recorded, 1:01", shadowOf(notice).contentText)
    }

    companion object {
        const val NAME = "jemrec_rec_1700000000000_in.dat"
    }
}
