/*
 * Shows TurnOffQuestionActivity with the recorder on, taps one of its two buttons, then checks
 * three things. These are the recorder switch, whether the activity is finishing, and which debug
 * switches Revive lists as switched off. on() sets up a finished install whose off mode is
 * "HIDE_DEVELOPER", with developer options enabled in global settings, so turning off has a
 * developer-options switch to act on.
 */
package com.lormevan.jemrec

import android.app.Application
import android.content.Context
import android.provider.Settings
import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.recorder.DebugSwitch
import com.lormevan.jemrec.recorder.RecorderSwitch
import com.lormevan.jemrec.recorder.Revive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** "Turn JemRec off away from Wi-Fi?" as the user answers it. */
@RunWith(RobolectricTestRunner::class)
class TurnOffQuestionActivityTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun on() {
        app.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit {
            putBoolean("setup_complete", true)
            putString("off_mode", "HIDE_DEVELOPER")
        }
        // Robolectric's Settings.Global is writable, so developer options are set on here to be
        // seen going off later.
        Settings.Global.putInt(app.contentResolver, "development_settings_enabled", 1)
        // The recorder must be on before the activity starts, since both tests check what the
        // answer does to it.
        RecorderSwitch.set(app, true)
    }

    @Test
    fun turnOffSwitchesTheRecorderOffWithWhatItsOffModeNames() {
        val activity = Robolectric.buildActivity(TurnOffQuestionActivity::class.java).setup().get()
        assertTrue(ComposeTree.shows("Turn JemRec off away from Wi-Fi?"))

        ComposeTree.tap("Turn off")

        assertFalse(RecorderSwitch.isOn(app))
        assertTrue(activity.isFinishing)
        // The switch-off runs on after the screen has gone.
        for (i in 0 until 100) if (DebugSwitch.DEVELOPER_OPTIONS !in Revive.switchedOff(app)) Thread.sleep(50)
        assertTrue(DebugSwitch.DEVELOPER_OPTIONS in Revive.switchedOff(app))
        // A value of 0 in the global setting shows the off mode turned developer options off, not
        // just recorded that it did.
        assertEquals(0, Settings.Global.getInt(app.contentResolver, "development_settings_enabled"))
    }

    @Test
    fun cancelLeavesTheRecorderOn() {
        val activity = Robolectric.buildActivity(TurnOffQuestionActivity::class.java).setup().get()

        ComposeTree.tap("Cancel")

        assertTrue(RecorderSwitch.isOn(app))
        assertTrue(activity.isFinishing)
        // Cancel leaves Revive's list of switched-off switches empty.
        assertTrue(Revive.switchedOff(app).isEmpty())
    }
}
