package com.lormevan.jemrec.ui

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.service.quicksettings.Tile
import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.DeepLink
import com.lormevan.jemrec.MainActivity
import com.lormevan.jemrec.recorder.RecorderSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.qs.QsHost

/** The quick-settings tile as the shade binds it (stubs.qs.QsHost plays the shade). */
@RunWith(RobolectricTestRunner::class)
class RecorderTileTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val host = QsHost()

    private fun bound(): RecorderTile =
        Robolectric.buildService(RecorderTile::class.java, host.bindIntent(ComponentName(app, RecorderTile::class.java)))
            .create().bind().get()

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
}
