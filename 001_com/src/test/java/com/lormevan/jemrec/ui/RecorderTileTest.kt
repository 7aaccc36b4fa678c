package com.lormevan.jemrec.ui

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.service.quicksettings.Tile
import androidx.core.content.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.ComposeTree
import com.lormevan.jemrec.DeepLink
import com.lormevan.jemrec.MainActivity
import com.lormevan.jemrec.adb.AdbTransport
import com.lormevan.jemrec.recorder.DaemonClient
import com.lormevan.jemrec.recorder.RecorderLifecycle
import com.lormevan.jemrec.recorder.RecorderStartTest
import com.lormevan.jemrec.recorder.RecorderSwitch
import java.io.File
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import stubs.qs.QsHost

/** The quick-settings tile as the shade binds it (stubs.qs.QsHost plays the shade). */
@RunWith(RobolectricTestRunner::class)
class RecorderTileTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val host = QsHost()

    private fun bound(): RecorderTile =
        Robolectric.buildService(RecorderTile::class.java, host.bindIntent(ComponentName(app, RecorderTile::class.java)))
            .create().bind().get()

    @After
    fun quit() = runBlocking {
        DaemonClient.quit(app)
        AdbTransport.close()
    }

    @Test
    fun beforeSetupATapOpensTheAppAndSwitchesNothing() {
        val tile = bound()

        tile.onClick()

        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals(DeepLink.Kind.HOME.name, opened.getStringExtra("link"))
        assertEquals(DeepLink.token(app), opened.getStringExtra("link_token"))
        assertFalse(RecorderSwitch.isOn(app))
    }

    @Test
    fun theTileShowsTheSwitchAndWhatWentOffWithIt() {
        app.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit { putBoolean("setup_complete", true) }
        RecorderSwitch.set(app, true)
        val tile = bound()

        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        assertEquals("Recording calls", tile.qsTile.subtitle)

        RecorderSwitch.set(app, false)
        app.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit { putString("debug_switches_off", "USB_DEBUGGING") }
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        assertEquals("Off, debugging off", tile.qsTile.subtitle)
        assertNull("no app opened", shadowOf(app).nextStartedActivity)
    }

    /**
     * With the app open on home (never paused), the tile turns the recorder on alone and off alone; the
     * header's key turns it on and the tile off and on at once; the key turns it off with the tile turning
     * it on straight after. Each time, once the switch's work has ended, home, Settings and Diagnostics say
     * how it ended, one daemon process runs while it is on, and the header does not say Starting (which it
     * says while the tile's first start runs).
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    fun quickTurnsLeaveOneDaemonAndTheOpenAppSaysWhereItStands() {
        // Frames come only as the test lets time pass: the starting header's scan would bring each next one at once.
        ShadowChoreographer.setPaused(true)
        RecorderStartTest.paired(app)
        val model = ViewModelProvider(Robolectric.buildActivity(MainActivity::class.java).setup().get())[MainViewModel::class.java]
        val tile = bound()
        // The app's start has read where the recorder stands.
        says(model, running = false)

        // While the switch's work runs, home says the start is under way, as for the Record key. The work
        // waits for the lifecycle lock, held here until home has been read, as a slow start would take.
        runBlocking { RecorderLifecycle.lifecycle.lock() }
        tile.onClick()
        assertTrue("a start under way", model.state.value.starting)
        ComposeTree.until { ComposeTree.shows("Starting.") }
        assertFalse(ComposeTree.shows("Cannot record"))
        RecorderLifecycle.lifecycle.unlock()
        says(model, running = true)
        tile.onClick()
        says(model, running = false)

        ComposeTree.tap("Record", exact = true)
        ComposeTree.until { !model.state.value.starting && DaemonClient.probe(app) != null }
        assertFalse(ComposeTree.shows("Starting."))
        tile.onClick()
        ComposeTree.until { !RecorderSwitch.isOn(app) }
        tile.onClick()
        says(model, running = true)

        ComposeTree.tap("Record", exact = true)
        assertFalse(RecorderSwitch.isOn(app))
        tile.onClick()
        says(model, running = true)
    }

    /** Home, Settings and Diagnostics say whether the recorder runs once the switch's work has ended. */
    private fun says(model: MainViewModel, running: Boolean) {
        ComposeTree.until { switchDone() && ComposeTree.shows(if (running) "Ready to record" else "Off.") }
        assertEquals(running, RecorderSwitch.isOn(app))
        assertFalse(ComposeTree.shows("Starting."))
        if (running) assertEquals("one daemon process", 1, daemons()) else assertNull(DaemonClient.probe(app))
        model.showScreen(Screen.SETTINGS)
        ComposeTree.until { ComposeTree.shows(if (running) "Recorder running" else "Recorder not running") }
        model.showScreen(Screen.DIAGNOSTICS)
        ComposeTree.until { ComposeTree.shows("Capture daemon running: $running") }
        model.showScreen(Screen.HOME)
    }

    /** Whether what the switch started has ended: nothing runs on its background scope, nor under the lifecycle lock. */
    private fun switchDone() =
        RecorderSwitch.background.coroutineContext.job.children.none() && !RecorderLifecycle.lifecycle.isLocked

    /** The daemons this checkout's app_process stand-in runs, by their command lines. */
    private fun daemons(): Int {
        val root = File("..").canonicalPath
        return File("/proc").listFiles()!!.count { proc ->
            val line = runCatching { File(proc, "cmdline").readText().replace('\u0000', ' ') }.getOrDefault("")
            "-Dapp_process.class=com.lormevan.jemrec.shell.Main" in line && root in line
        }
    }
}
