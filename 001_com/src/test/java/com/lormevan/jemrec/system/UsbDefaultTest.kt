/*
 * UsbDefault's warning, notification 39, is tested on a phone with setup complete, the recorder on
 * and a secure keyguard, where the kept USB default is not UsbDefault.NONE. A tell with genuine
 * set to false never raises the warning, but it does take it down once the default is NONE or the
 * recorder is off.
 */
package com.lormevan.jemrec.system

import android.app.Application
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.DeepLink
import com.lormevan.jemrec.recorder.RecorderSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Default USB configuration warning: when it goes up, what its fix opens, when it comes down. */
@RunWith(RobolectricTestRunner::class)
class UsbDefaultTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs get() = app.getSharedPreferences("jemrec", Context.MODE_PRIVATE)

    /**
     * The warning is looked up by its notification id, 39, and the lookup gives null when it is
     * not showing.
     */
    private fun warning() = shadowOf(app.getSystemService(NotificationManager::class.java)!!).getNotification(39)

    @Before
    fun lockedPhoneInFileTransfer() {
        prefs.edit { putBoolean("setup_complete", true) }
        RecorderSwitch.set(app, true)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        // 0x4L only has to differ from UsbDefault.NONE, which is enough to leave the warning due.
        UsbDefault.keep(app, 0x4L)
    }

    @Test
    fun onlyAGenuineCheckRaisesTheWarningAndItsFixIsTheAppsOwnLink() {
        // A plain read, genuine=false, raises nothing, even with the default due for a warning.
        UsbDefault.tell(app, genuine = false)
        assertNull("a plain read raises no first warning", warning())

        UsbDefault.tell(app, genuine = true)

        val fix = warning().actions.single()
        assertEquals("Set to No data transfer", fix.title.toString())
        // The action's PendingIntent must carry the app's own link, with the USB_DEFAULT_NONE kind
        // and the token DeepLink.token gives.
        val link = shadowOf(fix.actionIntent).savedIntent
        assertEquals(DeepLink.Kind.USB_DEFAULT_NONE.name, link.getStringExtra("link"))
        assertEquals(DeepLink.token(app), link.getStringExtra("link_token"))
    }

    @Test
    fun theWarningComesDownWithNoDataTransferOrTheRecorderOff() {
        UsbDefault.tell(app, genuine = true)

        UsbDefault.keep(app, UsbDefault.NONE)
        UsbDefault.tell(app, genuine = false)
        assertNull(warning())
        // Clearing the warning also removes TOLD_WORDS from the prefs.
        assertNull(prefs.getString(UsbDefault.TOLD_WORDS, null))

        UsbDefault.keep(app, 0x4L)
        UsbDefault.tell(app, genuine = true)
        // The warning is raised again, then the recorder is switched off, so only the off switch
        // can take it down.
        RecorderSwitch.set(app, false)
        UsbDefault.tell(app, genuine = false)
        assertNull(warning())
    }
}
