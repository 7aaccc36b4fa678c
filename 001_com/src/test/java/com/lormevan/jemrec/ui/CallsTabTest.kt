/*
 * Runs the calls tab from MainActivity's start against content providers registered for the media
 * store and the call log. CallsTab prepares each test: it registers the providers, makes the
 * recordings folder and resets the preferences with setup marked complete. Its helpers write
 * call-log rows and a matching recording, open the activity on the calls tab, and poll until the
 * screen shows something. Each subclass holds one test. Because the call log is read off the main
 * thread, tests wait with until before asserting on the model's calls or on the texts shown. close
 * tears the activity down after each test.
 */
package com.lormevan.jemrec.ui

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.os.Environment
import android.provider.CallLog
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.ComposeTree
import com.lormevan.jemrec.MainActivity
import com.lormevan.jemrec.calls.AfterCall
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowEnvironment
import stubs.calllog.CallLogProvider
import stubs.media.MediaStoreProvider

/** The calls tab, from the app's start, one job a class (each class runs in a JVM of its own). */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp-xxhdpi")
// The Android build of Conscrypt on the class path has no native library for this machine.
@ConscryptMode(ConscryptMode.Mode.OFF)
abstract class CallsTab {
    protected val app = ApplicationProvider.getApplicationContext<Application>()
    private val folder get() = File(app.getExternalFilesDir(null), "recordings")

    // Two calls this morning, at whole seconds as recordings are named.
    private val morning = (System.currentTimeMillis() / 1000 * 1000).let { now ->
        java.util.Calendar.getInstance().apply {
            // now is first cut to whole seconds (12_345 ms becomes 12_000), then the calendar
            // moves it back to local midnight of the same day.
            timeInMillis = now
            set(java.util.Calendar.HOUR_OF_DAY, 0)
            set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0)
            set(java.util.Calendar.MILLISECOND, 0)
        }.timeInMillis
    }
    /**
     * Mum's call is at 09:00 and Bob's at 08:00 local time, both today.
     */
    protected val mumAt = morning + 9 * 3_600_000L
    protected val bobAt = morning + 8 * 3_600_000L

    @Before
    fun phone() {
        // The media and call-log authorities are served by these providers, so inserts and queries
        // go through them.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        folder.mkdirs()
        // Clearing drops what earlier tests stored, and setup_complete is set again. commit writes
        // synchronously, before the activity is built.
        app.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit().clear().putBoolean("setup_complete", true).commit()
    }

    /**
     * Inserts one row into the call log with its time, length in seconds, direction, cached name
     * and number.
     */
    protected fun call(at: Long, seconds: Int, type: Int, name: String, number: String) {
        app.contentResolver.insert(
            CallLog.Calls.CONTENT_URI,
            ContentValues().apply {
                put(CallLog.Calls.DATE, at)
                put(CallLog.Calls.DURATION, seconds)
                put(CallLog.Calls.TYPE, type)
                put(CallLog.Calls.CACHED_NAME, name)
                put(CallLog.Calls.NUMBER, number)
            },
        )
    }

    /** Mum's call was recorded; Bob's was left out by the keep rules. */
    protected fun aRecordedAndASkippedCall(): String {
        call(mumAt, 95, CallLog.Calls.INCOMING_TYPE, "Mum", "+4411")
        call(bobAt, 40, CallLog.Calls.OUTGOING_TYPE, "Bob", "+4422")
        // The name is Mum's call time plus one second, in the default time zone: 09:00:00 gives a
        // name ending _090001_in.ogg, which the tab still pairs with her call.
        val name = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(mumAt + 1_000) + "_in.ogg"
        // Copied from the sample recording under src/test/data.
        File("src/test/data/call.ogg").copyTo(File(folder, name), overwrite = true)
        // Bob's call, at bobAt and 40 seconds long, is noted as skipped, which the tab shows as
        // left out by the rules.
        AfterCall.noteSkipped(app, bobAt, false, 40, -1L)
        return name
    }

    /** Lets the screen run until [done] holds: the call log is read off the main thread. */
    protected fun until(done: () -> Boolean) {
        // There is a 30-second cap. On timeout it returns without failing, and the caller's own
        // assertions report the failure.
        val end = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < end) ComposeTree.settle(200)
    }

    private var screen: org.robolectric.android.controller.ActivityController<MainActivity>? = null

    /** Closes the screen, so the next test reads only its own. */
    @After
    fun close() {
        // Lifecycle steps in order; nothing runs when the test never opened the screen.
        screen?.pause()?.stop()?.destroy()
    }

    protected fun open(): Pair<MainActivity, MainViewModel> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).also { screen = it }.setup().get()
        // With the activity as owner, ViewModelProvider returns the model the activity's screen
        // uses.
        val model = ViewModelProvider(activity)[MainViewModel::class.java]
        // The tab is chosen on the model, and settle lets the page redraw.
        model.showTab(HomeTab.CALLS)
        ComposeTree.settle()
        return activity to model
    }

}

class CallLogAllowTest : CallsTab() {
    @Test
    fun withoutTheCallLogTheCardAsksForItAndAllowLoadsTheCalls() {
        call(mumAt, 95, CallLog.Calls.INCOMING_TYPE, "Mum", "+4411")
        val (activity, _) = open()
        assertTrue(ComposeTree.shows("Let JemRec read your call log"))
        assertFalse(ComposeTree.shows("Mum"))

        ComposeTree.tap("Allow")
        // Robolectric records the request instead of showing a dialog. The test grants the
        // permission and reports the grant to the activity itself.
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.READ_CALL_LOG), asked.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // After the grant the calls load off the main thread, so the wait for Mum comes before the
        // checks.
        until { ComposeTree.shows("Mum") }

        assertFalse(ComposeTree.shows("Let JemRec read your call log"))
        assertTrue(ComposeTree.shows("Mum"))
    }
}

class CallsByDayTest : CallsTab() {
    @Test
    fun theCallsShowByDayWithWhatBecameOfTheirRecordings() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        val recording = aRecordedAndASkippedCall()
        val (_, model) = open()
        // Both rows from aRecordedAndASkippedCall must have loaded before any text is checked.
        until { model.state.value.calls.size == 2 }

        assertTrue(ComposeTree.texts().toString(), ComposeTree.shows("2 calls"))
        assertTrue(ComposeTree.shows("Bob"))
        // Bob's 40 seconds show as 0:40, with the reason his call has no recording.
        assertTrue(ComposeTree.shows("0:40 \u00b7 Left out by your rules"))
        // Mum's call shows as her recording's row.
        assertEquals(recording, model.state.value.calls.single { it.label == "Mum" }.recording?.name)
        assertTrue(ComposeTree.shows("Mum"))
    }
}

class CallsNarrowingTest : CallsTab() {
    @Test
    fun searchAndChipsNarrowTheCallsAndShowAllBringsThemBack() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        aRecordedAndASkippedCall()
        val (_, model) = open()
        until { model.state.value.calls.size == 2 }

        // The Not recorded chip leaves only Bob, and the count shows 1 of the 2 calls.
        ComposeTree.tap("Not recorded")
        assertTrue(ComposeTree.shows("Bob"))
        assertFalse(ComposeTree.shows("Mum"))
        assertTrue(ComposeTree.shows("1 of 2"))
        ComposeTree.tap("Show all")
        assertTrue(ComposeTree.shows("Mum") && ComposeTree.shows("Bob"))

        // Search is opened and typed into through the model rather than taps; "bo" matches Bob
        // only.
        model.tapCallsChip(ListChip(ChipKind.SEARCH))
        model.setCallsQuery("bo")
        ComposeTree.settle()
        assertTrue(ComposeTree.shows("Bob"))
        assertFalse(ComposeTree.shows("Mum"))
        // Closing the search clears what was typed.
        model.tapCallsChip(ListChip(ChipKind.SEARCH))
        assertEquals(CallsNarrowing(), model.state.value.callsNarrowing)
    }
}

class NoCallsTest : CallsTab() {
    @Test
    fun noCallsSaysSo() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        open()
        // With the permission but an empty log, the tab says so once its read finishes.
        until { ComposeTree.shows("No calls in the call log yet.") }
        assertTrue(ComposeTree.shows("No calls in the call log yet."))
        // A call logged while the tab shows comes in through the call log's observer.
        call(mumAt, 95, CallLog.Calls.INCOMING_TYPE, "Mum", "+4411")
        until { ComposeTree.shows("Mum") }
        assertTrue(ComposeTree.shows("Mum"))
        assertFalse(ComposeTree.shows("No calls in the call log yet."))
    }
}
