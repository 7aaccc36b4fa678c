/*
 * Checks under Robolectric how Prefs.rulesKeep answers for a caller against the "rules_contacts"
 * mode and the "rules_numbers" set, and that a call those rules leave out ends with the in-process
 * daemon skipping it. Before each case the daemon token goes into the preferences, the recorder is
 * switched on and InProcessDaemon starts with the same token. The skip case sends the mode to the
 * daemon, hands CallTracker a ringing call through ring, and polls until the daemon reports
 * skipping. Only then does it play a call out on the daemon.
 */
package com.lormevan.jemrec.capture

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.telecom.Call
import android.telecom.ParcelableCall
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.Prefs
import com.lormevan.jemrec.recorder.DaemonClient
import com.lormevan.jemrec.recorder.RecorderSwitch
import com.lormevan.jemrec.shell.InProcessDaemon
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Whose calls: the keep rules, and a call they leave out through CallTracker to the daemon's skip. */
@RunWith(RobolectricTestRunner::class)
class CallTrackerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so every use fetches the "jemrec" preferences again; writes use commit, which is
     * synchronous, so each value is stored before the next read.
     */
    private val prefs get() = app.getSharedPreferences("jemrec", Context.MODE_PRIVATE)

    @Before
    fun daemon() {
        // Robolectric's log goes to standard output, so the app's log lines show in the test run.
        org.robolectric.shadows.ShadowLog.stream = System.out
        // The same TOKEN goes into the preferences and into InProcessDaemon.start, so the app side
        // and the daemon hold one value.
        prefs.edit().putString("daemon_token", CallMonitorServiceTest.TOKEN).commit()
        RecorderSwitch.set(app, true)
        InProcessDaemon.start(CallMonitorServiceTest.TOKEN)
    }

    @Test
    fun aCallTheRulesLeaveOutIsSkippedByTheDaemon() {
        // ALL_BUT with the caller's number listed makes rulesKeep false for that number (see
        // keepRules), so the call ring makes is one the rules leave out.
        prefs.edit().putString("rules_contacts", "ALL_BUT").putStringSet("rules_numbers", setOf("+15550100123")).commit()
        LastCallReport.set(app, RecordingMode.AUTOMATIC)
        // The mode must reach the daemon before the call rings; a failed send fails the test here.
        assertTrue(runBlocking { DaemonClient.sendMode(app) })

        ring("1", System.currentTimeMillis())
        // Polls every 100 ms for up to 30 s. The assert inside the loop fails with its message
        // once the deadline passes without a skip.
        val until = System.currentTimeMillis() + 30_000
        while (!InProcessDaemon.skipping()) {
            assertTrue("the daemon was not told to skip", System.currentTimeMillis() < until)
            Thread.sleep(100)
        }

        // The daemon is driven through a tone, ringing, off-hook and hang-up after the skip. With
        // skipping on, the test expects no recording and nothing held afterwards.
        InProcessDaemon.tone(48000)
        InProcessDaemon.callState(TelephonyManager.CALL_STATE_RINGING)
        InProcessDaemon.callState(TelephonyManager.CALL_STATE_OFFHOOK)
        assertEquals(null, InProcessDaemon.recording())
        InProcessDaemon.hangUp()
        assertEquals(emptyList<String>(), InProcessDaemon.held())
    }

    @Test
    fun keepRules() {
        val number = "+15550100123"
        // With no rules stored, a caller with no number is kept.
        assertEquals(true, Prefs.rulesKeep(app, null))
        prefs.edit().putString("rules_contacts", "ALL_BUT").putStringSet("rules_numbers", setOf(number)).commit()
        assertEquals(false, Prefs.rulesKeep(app, number))
        // Under ALL_BUT a caller with no number gives null: whether to keep it cannot be told.
        assertEquals(null, Prefs.rulesKeep(app, null))
        prefs.edit().putString("rules_contacts", "ONLY").commit()
        assertEquals(true, Prefs.rulesKeep(app, number))
        // Another number, with contacts not readable: who it is cannot be told.
        shadowOf(app).denyPermissions(android.Manifest.permission.READ_CONTACTS)
        // Under ONLY, an unlisted number gives null while contacts cannot be read, and false once
        // they can.
        assertEquals(null, Prefs.rulesKeep(app, "+15550100999"))
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS)
        assertEquals(false, Prefs.rulesKeep(app, "+15550100999"))
        prefs.edit().putString("rules_contacts", "NONE").commit()
        // NONE gives false even for a listed number.
        assertFalse(Prefs.rulesKeep(app, number)!!)
    }

    companion object {
        /** A ringing incoming call from +15550100123 reaches CallTracker, as telecom hands it over. */
        fun ring(id: String, created: Long) {
            // Each ring builds and creates a fresh CallTracker, so the Phone below holds only this
            // call.
            val tracker = Robolectric.buildService(CallTracker::class.java).create().get()
            // As telecom does: the call reaches the service's Phone, which makes the Call; the shadow does
            // not pass the Phone's news on to the service, so the test hands the Call over as InCallService does.
            org.robolectric.util.ReflectionHelpers.callInstanceMethod<Unit>(shadowOf(tracker), "setPhone")
            val phone = org.robolectric.util.ReflectionHelpers.getField<android.telecom.Phone>(tracker, "mPhone")
            // internalAddCall is reached by reflection with a ParcelableCall. The builder sets
            // every list and Bundle to an empty value, and the handle to the number the rules
            // list.
            org.robolectric.util.ReflectionHelpers.callInstanceMethod<Unit>(
                phone, "internalAddCall",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(
                    ParcelableCall::class.java,
                    ParcelableCall.ParcelableCallBuilder()
                        .setId(id)
                        .setState(Call.STATE_RINGING)
                        .setCallDirection(Call.Details.DIRECTION_INCOMING)
                        .setHandle(Uri.fromParts("tel", "+15550100123", null))
                        .setCreationTimeMillis(created)
                        .setCannedSmsResponses(emptyList())
                        .setChildCallIds(emptyList())
                        .setConferenceableCallIds(emptyList())
                        .setDisconnectCause(android.telecom.DisconnectCause(android.telecom.DisconnectCause.UNKNOWN))
                        .setExtras(android.os.Bundle())
                        .setIntentExtras(android.os.Bundle())
                        .createParcelableCall(),
                ),
            )
            // single fails if the Phone holds other than one call.
            tracker.onCallAdded(phone.calls.single())
            // Runs whatever onCallAdded posted to the main looper before ring returns.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
