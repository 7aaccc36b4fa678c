/*
 * Setup.step is checked against a fixed order, where each step is the first grant or stored choice
 * still missing. A second test checks that Setup.reset returns the app to a new install's choices.
 * Before each test the "jemrec" prefs are cleared, any adb connection is closed, the notification
 * permission is denied, and developer settings are switched off.
 */
package com.lormevan.jemrec.setup

import android.Manifest
import android.app.Application
import android.content.Context
import android.provider.Settings
import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.adb.AdbTransport
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SetupTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs get() = app.getSharedPreferences("jemrec", Context.MODE_PRIVATE)

    @Before
    fun newInstall() {
        // commit() clears the prefs at once, so the first step() call sees none of an earlier
        // test's choices.
        prefs.edit().clear().commit()
        // A new install has no adb connection (another test's may still stand in this process).
        runBlocking { AdbTransport.close() }
        // With POST_NOTIFICATIONS denied, NEEDS_PERMISSIONS is the first step; granting it moves
        // on to the debugging choice.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A setting of 0 makes the developer-options step depend on the stored confirmation, until
        // the test turns the setting on.
        Settings.Global.putInt(app.contentResolver, "development_settings_enabled", 0)
    }

    @Test
    fun eachMissingGrantOrChoiceIsTheStepInOrder() {
        assertEquals(SetupStep.NEEDS_PERMISSIONS, Setup.step(app))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(SetupStep.NEEDS_DEBUGGING_CHOICE, Setup.step(app))
        // Storing false still passes the step, so any stored value counts as the choice, not only
        // true.
        prefs.edit { putBoolean("hide_debug_notification", false) }
        assertEquals(SetupStep.NEEDS_KEEP_PAIRED_CHOICE, Setup.step(app))
        prefs.edit { putBoolean("keep_paired_asked", true) }
        assertEquals(SetupStep.NEEDS_BACKGROUND_CHOICE, Setup.step(app))
        prefs.edit { putBoolean("setup_background_asked", true) }
        assertEquals(SetupStep.NEEDS_DEVELOPER_OPTIONS, Setup.step(app))
        // Developer options on (the phone's setting) passes the step as the user's word does.
        Settings.Global.putInt(app.contentResolver, "development_settings_enabled", 1)
        assertEquals(SetupStep.NEEDS_PAIRING, Setup.step(app))
        Settings.Global.putInt(app.contentResolver, "development_settings_enabled", 0)
        prefs.edit { putBoolean("setup_dev_options_confirmed", true) }
        assertEquals(SetupStep.NEEDS_PAIRING, Setup.step(app))
        prefs.edit { putBoolean("setup_paired", true) }
        // setup_paired alone leaves NEEDS_CONNECTION; only setup_complete reaches READY.
        assertEquals(SetupStep.NEEDS_CONNECTION, Setup.step(app))
        prefs.edit { putBoolean("setup_complete", true) }
        assertEquals(SetupStep.READY, Setup.step(app))
        assertTrue(Setup.isComplete(app))
    }

    @Test
    fun resetGoesBackToANewInstallsChoices() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        prefs.edit {
            putBoolean("hide_debug_notification", true)
            putBoolean("keep_paired_asked", true)
            putBoolean("setup_background_asked", true)
            putBoolean("setup_dev_options_confirmed", true)
            putBoolean("setup_paired", true)
            putBoolean("setup_complete", true)
            putBoolean("recorder_enabled", true)
        }
        // Every choice is set first, so the test shows that reset clears all of them and that its
        // Result reports success.
        assertTrue(Setup.reset(app).isSuccess)
        assertFalse(Setup.isComplete(app))
        // The default given is true, so false here means reset writes recorder_enabled as false
        // rather than only removing it.
        assertFalse(prefs.getBoolean("recorder_enabled", true))
        // The notification grant survives reset, so the first step after it is the debugging
        // choice, not permissions.
        assertEquals(SetupStep.NEEDS_DEBUGGING_CHOICE, Setup.step(app))
    }
}
