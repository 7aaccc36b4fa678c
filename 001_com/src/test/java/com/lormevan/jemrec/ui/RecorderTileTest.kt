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
     * The header's key turns the recorder on over the adbd stand-in; the tile then turns it off and on
     * at once, and the key turns it off with the tile turning it on straight after. Each time one
     * daemon process runs and answers, the header does not say Starting, and the header, Settings and
     * Diagnostics say the recorder runs.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    fun quickTurnsLeaveOneDaemonAndTheHeaderSaysWhereItStands() {
        RecorderStartTest.paired(app)
        val model = ViewModelProvider(Robolectric.buildActivity(MainActivity::class.java).setup().get())[MainViewModel::class.java]

        ComposeTree.tap("Record", exact = true)
        ComposeTree.until { !model.state.value.starting && DaemonClient.probe(app) != null }
        assertFalse(ComposeTree.shows("Starting."))
        val tile = bound()
        tile.onClick()
        ComposeTree.until { !RecorderSwitch.isOn(app) }
        tile.onClick()

        ComposeTree.until { switchDone() && DaemonClient.probe(app) != null }
        assertTrue(RecorderSwitch.isOn(app))
        assertFalse(ComposeTree.shows("Starting."))
        assertFalse(ComposeTree.shows("Off."))
        assertEquals("one daemon process", 1, daemons())

        ComposeTree.tap("Record", exact = true)
        assertFalse(RecorderSwitch.isOn(app))
        tile.onClick()
        ComposeTree.until { switchDone() && ComposeTree.shows("Ready to record") }
        assertTrue(RecorderSwitch.isOn(app))
        assertEquals("one daemon process", 1, daemons())
        model.showScreen(Screen.SETTINGS)
        assertTrue(ComposeTree.shows("Recorder running"))
        model.showScreen(Screen.DIAGNOSTICS)
        assertTrue(ComposeTree.shows("Capture daemon running: true"))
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
