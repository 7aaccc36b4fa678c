package com.lormevan.jemrec.ui

import android.Manifest
import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.Prefs
import com.lormevan.jemrec.capture.CallRules
import com.lormevan.jemrec.capture.LastCallReport
import com.lormevan.jemrec.capture.RecordingMode
import com.lormevan.jemrec.playback.PlayThrough
import com.lormevan.jemrec.recorder.KeepPaired
import com.lormevan.jemrec.recorder.RecorderSwitch
import com.lormevan.jemrec.recordings.FileNames
import com.lormevan.jemrec.setup.Setup
import com.lormevan.jemrec.setup.SetupStep
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The settings rows through MainViewModel, as the settings screen calls it: each choice is stored
 * where the code that acts on it reads it, and a model made afresh (the app after a restart) shows it.
 * No recorder runs here, so what must reach it reports that it did not.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs get() = app.getSharedPreferences("jemrec", Context.MODE_PRIVATE)

    @Before
    fun clean() {
        prefs.edit().clear().commit()
    }

    /** The app started again: a model that reads what is saved. */
    private fun restarted() = MainViewModel(app, SavedStateHandle()).state.value

    /** Lets the model's actions run until [check] holds, ten seconds at most. */
    private fun until(check: () -> Boolean) {
        for (i in 0 until 200) {
            // The main looper's clock moves on too, so the actions' waits run out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (check()) return
            Thread.sleep(50)
        }
        assertTrue("waited 10 s", check())
    }

    @Test
    fun askFirstAndTheAfterCallNoticeShowAfterARestart() {
        val model = MainViewModel(app)
        model.setAutomatic(false)
        model.setAfterCallNotice(false)
        assertEquals(RecordingMode.ON_DEMAND, LastCallReport.of(app))
        val after = restarted()
        assertFalse(after.automatic)
        assertFalse(after.afterCallNotice)
    }

    @Test
    fun exactCallTrackingOffAsksFirstOnlyWhenItTakesTheAnsweringMachine() {
        val model = MainViewModel(app)
        val dialog = mutableStateOf<Any?>(null)
        // With the answering machine off, switching off applies at once.
        SettingsChangeHandler(model, dialog, 0)(false)
        assertNull(dialog.value)
        assertFalse(restarted().callTracking)

        model.setCallTracking(true)
        prefs.edit().putBoolean("answer_on", true).commit()
        SettingsChangeHandler(model, dialog, 0)(false)
        assertEquals(SettingsDialog.TRACKING_OFF, dialog.value)
        assertTrue(prefs.getBoolean("call_tracking", false))
    }

    @Test
    fun playThroughAndBothEarsShowAfterARestart() {
        val model = MainViewModel(app)
        model.setPlayThrough(PlayThrough.EARPIECE)
        model.setBothEars(false)
        val after = restarted()
        assertEquals(PlayThrough.EARPIECE, after.playThrough)
        assertFalse(after.bothEars)
    }

    @Test
    fun fileNamesAndTheStandardFolder() {
        prefs.edit().putString("recordings_tree_uri", "content://com.android.externalstorage.documents/tree/primary%3AGone").commit()
        val model = MainViewModel(app)
        model.setFileNames(FileNames.Format.DATE_CALLER)
        assertEquals(FileNames.Format.DATE_CALLER, FileNames.format(app))
        assertFalse(restarted().usingDefaultFolder)
        model.useDefaultFolder()
        until { prefs.getString("recordings_tree_uri", null) == null }
        val after = restarted()
        assertTrue(after.usingDefaultFolder)
        assertEquals(FileNames.Format.DATE_CALLER, after.fileNames)
    }

    @Test
    fun autoDeleteShowsAfterARestart() {
        val model = MainViewModel(app)
        model.setAutoDelete(days = 30)
        until { restarted().autoDeleteAfterDays == 30 && !model.state.value.busy }
        model.setAutoDelete(count = 10)
        until { restarted().autoDeleteShorterThan == 10 }
        assertEquals(30, restarted().autoDeleteAfterDays)
    }

    @Test
    fun startWithoutWifiAndTheCallButtonShowAfterARestart() {
        val model = MainViewModel(app)
        model.setStartWithoutWifi(true)
        model.setCallButton(true)
        val after = restarted()
        assertTrue(after.startWithoutWifi)
        assertTrue(after.callButton)
    }

    /** Without the recorder, notification access cannot be granted: nothing is stored, the row says why. */
    @Test
    fun namesAndTheDebuggingNotificationNeedTheRecorderForAccess() {
        prefs.edit().putBoolean("setup_complete", true).commit()
        val model = MainViewModel(app)
        model.setVoipNames(true)
        until { model.state.value.voipNamesProblem != null }
        assertEquals(Setup.GrantProblem.UNREACHABLE, model.state.value.voipNamesProblem)
        assertFalse(prefs.getBoolean("voip_names", false))

        model.setHideDebugNotification(true)
        until { model.state.value.debugNotificationProblem != null }
        assertEquals(Setup.GrantProblem.UNREACHABLE, model.state.value.debugNotificationProblem)
        assertFalse(prefs.getBoolean("hide_debug_notification", false))
    }

    /** The wish to keep the pairing waits for the recorder, and the row says it will turn on then. */
    @Test
    fun keepPairedWaitsForTheRecorder() {
        // The row is on the settings screen, which shows once setup is done.
        val model = MainViewModel(app, UiState(step = SetupStep.READY))
        model.setKeepPaired(true)
        until { KeepPaired.waiting(app) == true && !model.state.value.busy }
        assertEquals(true, model.state.value.keepPairedWaiting)
        val after = restarted()
        assertEquals(true, after.keepPairedWaiting)
        assertFalse(after.pairingKept)
    }

    @Test
    fun startFreshAsksThenSetsUpAgain() {
        prefs.edit().putBoolean("setup_complete", true).commit()
        RecorderSwitch.set(app, true)
        val model = MainViewModel(app, UiState(step = SetupStep.READY, readySince = 1_000L))
        model.askReset()
        assertTrue(model.state.value.confirmingReset)
        assertTrue(Setup.isComplete(app))
        model.resetAll()
        assertFalse(model.state.value.confirmingReset)
        until { !Setup.isComplete(app) && model.state.value.readySince == 0L }
        assertFalse(RecorderSwitch.isOn(app))
    }

    /** Whose calls: the contacts rule and the switch for numbers not in the contacts decide a stranger's call. */
    @Test
    fun numbersNotInTheContactsFollowTheirSwitch() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val stranger = "+15550100999"
        val model = MainViewModel(app)
        assertEquals(true, Prefs.rulesKeep(app, stranger))
        model.setRuleOtherNumbers(false)
        assertEquals(false, Prefs.rulesKeep(app, stranger))
        // Hidden numbers go with them.
        assertEquals(false, Prefs.rulesKeep(app, null))
        model.setRuleContacts(CallRules.Contacts.NONE)
        model.setRuleOtherNumbers(true)
        assertEquals(true, Prefs.rulesKeep(app, stranger))
        val after = restarted()
        assertEquals(CallRules.Contacts.NONE, after.ruleContacts)
        assertTrue(after.ruleOtherNumbers)
    }

    @Test
    fun rulesSummaryWordsEachCase() {
        val readable = UiState(canReadCallLog = true, canReadContacts = true)
        val one = listOf(CallRules.Chosen("content://com.android.contacts/contacts/lookup/k1/1", "Jordan Lee", null))
        assertEquals("Every call", rulesSummary(readable).text)
        assertEquals("Your contacts, not other numbers", rulesSummary(readable.copy(ruleOtherNumbers = false)).text)
        assertEquals("Everyone but 1 contact", rulesSummary(readable.copy(ruleContacts = CallRules.Contacts.ALL_BUT, ruleChosen = one)).text)
        assertEquals("Only 1 contact", rulesSummary(readable.copy(ruleContacts = CallRules.Contacts.ONLY, ruleChosen = one, ruleOtherNumbers = false)).text)
        assertEquals("Only numbers not in your contacts", rulesSummary(readable.copy(ruleContacts = CallRules.Contacts.NONE)).text)
        val nothing = rulesSummary(readable.copy(ruleContacts = CallRules.Contacts.NONE, ruleOtherNumbers = false))
        assertEquals("No call will be kept", nothing.text)
        assertTrue(nothing.nothing)
        // Without the call log and contacts the rules cannot be told apart.
        assertEquals("Every call", rulesSummary(UiState(ruleContacts = CallRules.Contacts.NONE)).text)
    }
}
