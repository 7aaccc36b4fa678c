/*
 * Serves a fake call log to AfterCall.load through Robolectric's content resolver and checks the
 * CallHistory entries it builds: status, matched recording, label, seconds and kind. log()
 * installs a RoboCursor for CallLog.Calls.CONTENT_URI with rows newest first. recording() makes
 * Recording values whose callAt is matched against each call's span. The cases pin down several
 * rules. Matching uses a window of five seconds either side of a call, and a kept recording beats
 * a binned one. Notes from noteRecording and noteSkipped decide the status of calls that have no
 * recording. Without READ_CALL_LOG, load gives nothing.
 */
package com.lormevan.jemrec.calls

import android.Manifest
import android.app.Application
import android.net.Uri
import android.provider.CallLog
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.recordings.Recording
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor

/** What became of each logged call's recording, as AfterCall.load tells it for the calls tab. */
@RunWith(RobolectricTestRunner::class)
class CallHistoryStatusTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Every time in these cases is an offset in milliseconds from this value.
     */
    private val base = 1_700_000_000_000L

    /** The phone's call log: date, duration, type, cached name, number; newest first as asked. */
    private fun log(vararg rows: Array<Any?>) {
        val cursor = RoboCursor()
        cursor.setColumnNames(
            listOf(CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER),
        )
        // Each row's values must follow the column order set above.
        cursor.setResults(arrayOf(*rows))
        shadowOf(app.contentResolver).setCursor(CallLog.Calls.CONTENT_URI, cursor)
    }

    /**
     * Only the name, the uri and callAt vary. The other fields are left empty or fixed.
     */
    private fun recording(name: String, callAt: Long) =
        Recording(name, Uri.parse("content://media/$name"), "", true, "", "", callAt = callAt)

    @Before
    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)

    @Test
    fun eachCallTellsWhatBecameOfItsRecording() {
        log(
            arrayOf(base + 600_000, 30, CallLog.Calls.INCOMING_TYPE, "Mum", "+441"),
            arrayOf(base + 300_000, 45, CallLog.Calls.OUTGOING_TYPE, null, "+442"),
            arrayOf(base, 60, CallLog.Calls.INCOMING_TYPE, "", "+443"),
        )
        val kept = recording("kept", base + 600_000 + 2_000)
        // Call two runs from +300 000 to +345 000. This recording is 4 s past its end, inside the
        // five-second window, so it matches call two and, being binned, makes it IN_TRASH.
        val binned = recording("binned", base + 300_000 + 45_000 + 4_000)
        val calls = AfterCall.load(app, listOf(kept), listOf(binned))

        assertEquals(listOf(CallHistory.Status.RECORDED, CallHistory.Status.IN_TRASH, CallHistory.Status.NOT_RECORDED), calls.map { it.status })
        assertEquals(listOf(kept, binned, null), calls.map { it.recording })
        // The contact's name where the log has one, else the number.
        assertEquals(listOf("Mum", "+442", "+443"), calls.map { it.label })
        assertEquals(listOf(30, 45, 60), calls.map { it.seconds })
    }

    @Test
    fun aRecordingCountsOnlyWithinFiveSecondsOfItsCall() {
        log(arrayOf(base, 10, CallLog.Calls.INCOMING_TYPE, "Ann", "+44"))
        // The call spans base to base + 10 000. These recordings are 5 001 ms before its start and
        // 5 001 ms after its end, each 1 ms outside the window.
        val before = recording("before", base - 5_001)
        val after = recording("after", base + 10_000 + 5_001)
        val call = AfterCall.load(app, listOf(before, after), emptyList()).single()
        assertEquals(CallHistory.Status.NOT_RECORDED, call.status)
        assertNull(call.recording)
        // A kept recording wins over a binned one of the same call.
        val kept = recording("kept", base + 10_000 + 5_000)
        val binned = recording("binned", base - 5_000)
        // The same log is installed again for the second load.
        log(arrayOf(base, 10, CallLog.Calls.INCOMING_TYPE, "Ann", "+44"))
        val both = AfterCall.load(app, listOf(kept), listOf(binned)).single()
        assertEquals(CallHistory.Status.RECORDED to kept, both.status to both.recording)
    }

    @Test
    fun withoutARecordingTheNotesTellWhatBecameOfTheCall() {
        log(
            arrayOf(base + 600_000, 30, CallLog.Calls.INCOMING_TYPE, "Gone", "+441"),
            arrayOf(base + 300_000, 45, CallLog.Calls.OUTGOING_TYPE, "Left out", "+442"),
            arrayOf(base + 100_000, 0, CallLog.Calls.MISSED_TYPE, "Missed", "+443"),
            arrayOf(base, 20, CallLog.Calls.INCOMING_TYPE, "Unnoted", "+444"),
        )
        // A recording was made of the first and is gone since; the keep rules left out the second.
        AfterCall.noteRecording(app, base + 600_000 + 1_000, true, 29, -1L)
        // A note at call two's start marks that call SKIPPED.
        AfterCall.noteSkipped(app, base + 300_000, false, 45, -1L)
        // A note more than five seconds after a call's end is another call's.
        AfterCall.noteSkipped(app, base + 20_000 + 5_001, true, 3, -1L)
        assertEquals(
            listOf(CallHistory.Status.DELETED, CallHistory.Status.SKIPPED, CallHistory.Status.NOT_CONNECTED, CallHistory.Status.NOT_RECORDED),
            AfterCall.load(app, emptyList(), emptyList()).map { it.status },
        )
    }

    @Test
    fun theLogsTypesReadAsKinds() {
        val types = listOf(
            CallLog.Calls.INCOMING_TYPE, CallLog.Calls.OUTGOING_TYPE, CallLog.Calls.MISSED_TYPE,
            CallLog.Calls.REJECTED_TYPE, CallLog.Calls.BLOCKED_TYPE, CallLog.Calls.VOICEMAIL_TYPE,
            CallLog.Calls.ANSWERED_EXTERNALLY_TYPE,
        )
        // Each type gets its own row, a minute older than the one before, so the result comes out
        // in the same order as types.
        log(*types.mapIndexed { i, type -> arrayOf<Any?>(base - i * 60_000L, 0, type, "x", "1") }.toTypedArray())
        // REJECTED_TYPE reads as DECLINED, and ANSWERED_EXTERNALLY_TYPE falls to OTHER.
        assertEquals(
            listOf(
                CallHistory.Kind.INCOMING, CallHistory.Kind.OUTGOING, CallHistory.Kind.MISSED, CallHistory.Kind.DECLINED,
                CallHistory.Kind.BLOCKED, CallHistory.Kind.VOICEMAIL, CallHistory.Kind.OTHER,
            ),
            AfterCall.load(app, emptyList(), emptyList()).map { it.kind },
        )
    }

    @Test
    fun withoutTheCallLogPermissionThereAreNoCalls() {
        log(arrayOf(base, 10, CallLog.Calls.INCOMING_TYPE, "Ann", "+44"))
        // The log is still installed, so the empty result comes from the permission alone.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALL_LOG)
        assertTrue(AfterCall.load(app, emptyList(), emptyList()).isEmpty())
    }
}
