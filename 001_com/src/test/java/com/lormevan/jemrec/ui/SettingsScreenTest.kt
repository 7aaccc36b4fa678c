package com.lormevan.jemrec.ui

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.ComposeTree
import com.lormevan.jemrec.MainActivity
import com.lormevan.jemrec.answering.AnsweringMachine
import com.lormevan.jemrec.answering.Greeting
import com.lormevan.jemrec.calls.AfterCall
import com.lormevan.jemrec.capture.CallRules
import com.lormevan.jemrec.capture.LastCallReport
import com.lormevan.jemrec.capture.RecordingMode
import com.lormevan.jemrec.playback.PlayThrough
import com.lormevan.jemrec.recorder.DaemonClient
import com.lormevan.jemrec.recorder.RecorderStartTest
import com.lormevan.jemrec.recordings.FileNames
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/** The settings screens as a user sees and taps them in MainActivity, setup being done. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp-xxhdpi")
// The Android build of Conscrypt on the class path has no native library for this machine.
@ConscryptMode(ConscryptMode.Mode.OFF)
class SettingsScreenTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use asks the context again for the same jemrec file the app reads.
     */
    private val prefs get() = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)

    @Before
    fun setupDone() {
        // Cleared first so that no test sees another's settings, and committed rather than applied
        // so the values are written before the activity reads them.
        prefs.edit().clear().putBoolean("setup_complete", true).commit()
        // The shell may capture messenger calls on this phone (the app asks once a run).
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.android.shell"
            requestedPermissions = arrayOf("android.permission.CAPTURE_VOICE_COMMUNICATION_OUTPUT")
            // Marks the requested permission as granted to the shell package.
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
        })
    }

    private fun open(screen: Screen): Pair<MainActivity, MainViewModel> {
        // setup takes the activity through create, start and resume, so its Compose content is
        // live for ComposeTree.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // ViewModelProvider on the same activity hands back the model that the screen itself draws
        // from, so showScreen and the state read here are the screen's own.
        val model = ViewModelProvider(activity)[MainViewModel::class.java]
        model.showScreen(screen)
        return activity to model
    }

    @Test
    fun settingsRowsChangeWhatTheyShow() {
        open(Screen.SETTINGS)
        assertTrue(ComposeTree.shows("Every call, without asking"))
        ComposeTree.tap("Record every call")
        // Turning off every-call recording leaves the mode at ON_DEMAND, read back through
        // LastCallReport.of.
        assertEquals(RecordingMode.ON_DEMAND, LastCallReport.of(context))
        assertTrue(ComposeTree.shows("Asks with a notification when a call starts"))

        ComposeTree.tap("Show each call when it ends")
        assertFalse(prefs.getBoolean("after_call_notice", true))
        assertTrue(ComposeTree.shows("Only when a recording comes out silent"))

        ComposeTree.tap("File names")
        // The option is found by the label that fileNamesLabel gives for DIALLED.
        ComposeTree.tap(fileNamesLabel(FileNames.Format.DIALLED))
        assertEquals(FileNames.Format.DIALLED, FileNames.format(context))

        ComposeTree.tap("Play recordings")
        ComposeTree.tap("Earpiece")
        // The choice is stored under play_through by the enum's name.
        assertEquals(PlayThrough.EARPIECE.name, prefs.getString("play_through", null))
        assertTrue(ComposeTree.shows("Earpiece"))
    }

    @Test
    fun whoseCallsAddsAContactThroughThePicker() {
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG)
        val (activity, model) = open(Screen.RECORDING_RULES)
        ComposeTree.tap("Only")
        assertEquals(CallRules.Contacts.ONLY, AfterCall.contacts(context))
        ComposeTree.tap("Add a contact")
        // Add a contact starts the picker for a result; only the launch is checked, and no contact
        // comes back.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, picker.intent.action)
        ComposeTree.tap("Numbers not in your contacts")
        assertFalse(prefs.getBoolean("rules_other_numbers", true))
        // Only chosen contacts, none chosen yet, and no other numbers: nothing is kept, and the footer says so.
        assertTrue(ComposeTree.shows("No call will be kept"))
        // None of the taps leaves the rules screen.
        assertEquals(Screen.RECORDING_RULES, model.state.value.screen)
    }

    /** The recorder as the app starts it, over the adbd stand-in. */
    private fun daemonUp() {
        prefs.edit().putInt("adb_port", RecorderStartTest.adbdPort).putString("daemon_token", AnswerControllerTest.TOKEN).commit()
        // WorkManager (the recorder's keep-alive) starts as the app's androidx.startup provider starts it.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.lormevan.jemrec.androidx-startup")
        runBlocking { AnswerControllerTest.daemonUp(context as Application) }
    }

    @Test
    fun withTheRecorderUpTheScreensSaySoAndMessengerCallsListTheInstalledApps() {
        // Installing com.whatsapp gives the messenger-calls screen an app to list.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        daemonUp()
        val (_, model) = open(Screen.HOME)
        // The header reads the daemon's state after the screen opens, so the test waits for the
        // text rather than checking at once.
        ComposeTree.until { ComposeTree.shows("Ready to record") }
        model.showScreen(Screen.SETTINGS)
        assertTrue(ComposeTree.shows("Recorder running"))
        model.showScreen(Screen.DIAGNOSTICS)
        assertTrue(ComposeTree.shows("Recorder running"))
        assertTrue(ComposeTree.shows("Capture daemon running: true"))
        assertFalse(ComposeTree.shows("Start recorder"))
        assertTrue(ComposeTree.shows("Copy a report"))
        model.showScreen(Screen.CHAT_HEADS)
        assertTrue(ComposeTree.texts().toString(), ComposeTree.shows("WhatsApp"))
        assertFalse(ComposeTree.shows("None of the supported apps is installed"))
    }

    @Test
    fun theAnsweringMachineOpensFromItsRowAndTheSelfTestRunsFromDiagnostics() {
        // The checks passed and a greeting is recorded: nothing keeps the machine off.
        prefs.edit().putString("answer_stage_one", "perms= incallmusic=1 screening=0").commit()
        // Writes a tone from AnswerControllerTest as the greeting file, so a greeting exists.
        Greeting.file(context).writeBytes(AnswerControllerTest.tone(2.0))
        daemonUp()
        val (activity, model) = open(Screen.SETTINGS)
        // Waits until the model sees the daemon running before any tap.
        ComposeTree.until { model.state.value.daemonRunning }
        // The first tap opens the row's screen; the second tap, on that screen, switches the
        // machine on.
        ComposeTree.tap("Answering machine")
        assertEquals(Screen.ANSWERING_MACHINE, model.state.value.screen)
        ComposeTree.tap("Answering machine")
        assertTrue(AnsweringMachine.enabled(context))
        // Polls the daemon's watch until it too reports answering as on.
        ComposeTree.until { runBlocking { DaemonClient.watch(context) }?.answer == true }
        activity.onBackPressedDispatcher.onBackPressed()
        // Back returns to settings, whose answering machine row now shows its wait.
        assertTrue(ComposeTree.shows("After 20 seconds"))

        ComposeTree.tap("Diagnostics")
        ComposeTree.tap("Self-test")
        ComposeTree.until { ComposeTree.shows("Live capture:") }
        // The regex needs a byte count that starts with a non-zero digit, so a self-test that
        // captured nothing fails here; on failure the message lists every text on screen.
        assertTrue(ComposeTree.texts().toString(), ComposeTree.texts().any { Regex("Live capture: [1-9]\\d* bytes").containsMatchIn(it) })
    }

    companion object {
        /** The daemon goes, so that the port is free for whoever comes next. */
        @AfterClass
        @JvmStatic
        fun quitTheDaemon() {
            DaemonClient.quit(ApplicationProvider.getApplicationContext())
        }
    }
}
