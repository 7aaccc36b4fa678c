/*
 * Launches MainActivity under Robolectric on API 35 at a fixed phone-sized configuration. It
 * checks both the MainViewModel state and the texts of the Compose tree to see which screen shows.
 * Before each case, newInstall() wipes the "jemrec" preferences and denies notification
 * permission. Every case therefore begins as a fresh install and must set "setup_complete" itself
 * to reach the recordings. Back presses go through the activity's OnBackPressedDispatcher, with
 * ComposeTree.settle between them, so each press acts on the screen the previous one left.
 */
package com.lormevan.jemrec

import android.Manifest
import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.ui.HomeTab
import com.lormevan.jemrec.ui.MainViewModel
import com.lormevan.jemrec.ui.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/**
 * The qualifiers fix width, height and density, so these cases run at the same screen size
 * whatever Robolectric's default is.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp-xxhdpi")
// The Android build of Conscrypt on the class path has no native library for this machine.
@ConscryptMode(ConscryptMode.Mode.OFF)
class MainActivityTest {
    private val app: android.app.Application = ApplicationProvider.getApplicationContext()
    private val prefs get() = app.getSharedPreferences("jemrec", Context.MODE_PRIVATE)

    @Before
    fun newInstall() {
        // commit is synchronous, so the cleared preferences are in place before any activity of
        // the case reads them.
        prefs.edit().clear().commit()
        // Every case starts with notifications not granted, as on a new install.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun aNewInstallOpensOnSetupsFirstStepAndAFinishedOneOnTheRecordings() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(ComposeTree.shows("Allow permissions"))
        assertFalse(ComposeTree.texts().contains("Recordings"))
        // The first activity's lifecycle is ended before the setting changes and a second activity
        // is launched.
        first.pause().stop().destroy()

        prefs.edit().putBoolean("setup_complete", true).commit()
        val activity = launch()
        val state = ViewModelProvider(activity)[MainViewModel::class.java].state.value
        assertEquals(Screen.HOME, state.screen)
        assertEquals(HomeTab.RECORDINGS, state.homeTab)
        assertTrue(ComposeTree.texts().contains("Recordings"))
        assertFalse(ComposeTree.shows("Allow permissions"))
    }

    @Test
    fun backLeavesAScreenOfSettingsThenSettingsThenTheApp() {
        prefs.edit().putBoolean("setup_complete", true).commit()
        val activity = launch()
        val model = ViewModelProvider(activity)[MainViewModel::class.java]

        // A tab switch only changes homeTab on HOME. The later showScreen calls stack SETTINGS and
        // then DIAGNOSTICS above it.
        model.showTab(HomeTab.CALLS)
        ComposeTree.settle()
        assertEquals(HomeTab.CALLS, model.state.value.homeTab)
        model.showTab(HomeTab.RECORDINGS)
        model.showScreen(Screen.SETTINGS)
        model.showScreen(Screen.DIAGNOSTICS)
        ComposeTree.settle()
        // The first press leaves DIAGNOSTICS for SETTINGS, not for HOME.
        activity.onBackPressedDispatcher.onBackPressed()
        ComposeTree.settle()
        assertEquals(Screen.SETTINGS, model.state.value.screen)
        activity.onBackPressedDispatcher.onBackPressed()
        ComposeTree.settle()
        assertEquals(Screen.HOME, model.state.value.screen)
        assertFalse(activity.isFinishing)
        // On HOME the app no longer takes the press, so the activity finishes.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
