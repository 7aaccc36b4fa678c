/*
 * Checks what RecorderLifecycle.followUp decides for the KEEP_ALIVE trigger and which WorkManager
 * constraints RecorderKeepAlive.runConstraints gives. Network state is set through the
 * ConnectivityManager shadow. The after helper fixes the trigger and defaults to needing Wi-Fi and
 * not busy, so each case changes one input.
 */
package com.lormevan.jemrec.capture

import android.content.Context
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.Constraints
import com.lormevan.jemrec.recorder.FollowUp
import com.lormevan.jemrec.recorder.RecorderLifecycle
import com.lormevan.jemrec.recorder.Trigger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What the keep-alive decides after its check, and which network its runs wait for. */
@RunWith(RobolectricTestRunner::class)
class KeepAliveRulesTest {
    private lateinit var context: Context

    @Before
    fun setUp() {
        context = ApplicationProvider.getApplicationContext()
    }

    /**
     * clearAllNetworks leaves the shadow with no network at all.
     */
    private fun offline() = shadowOf(context.getSystemService(ConnectivityManager::class.java)).clearAllNetworks()

    private fun after(up: Boolean, needsWifi: Boolean = true, busy: Boolean = false): FollowUp =
        RecorderLifecycle.followUp(context, Trigger.KEEP_ALIVE, up, needsWifi, busy)

    @Test
    fun anAnsweringRecorderHasItsRecordingsCollectedAndNoRetry() {
        // arm is blanked with copy, so only collect and retry are compared, whatever the
        // keep-alive arms.
        assertEquals(FollowUp(emptyList(), collect = true, retry = false), after(up = true).copy(arm = emptyList()))
    }

    @Test
    fun aRecorderStillDownIsTriedAgainUnlessTheAppIsBusyOrWifiIsMissing() {
        assertEquals(true, after(up = false, needsWifi = false).retry)
        // A busy app gives no retry, even with the recorder down.
        assertEquals(false, after(up = false, needsWifi = false, busy = true).retry)
        offline()
        // No network while Wi-Fi is needed: no retry.
        assertEquals(false, after(up = false, needsWifi = true).retry)
        // Away from Wi-Fi the start without it still counts.
        assertEquals(true, after(up = false, needsWifi = false).retry)
    }

    @Test
    fun runsWaitForANetworkUnlessThereIsNoneToWaitFor() {
        // Online, a run gets NETWORK, whose required network request must be set.
        assertEquals(RecorderKeepAlive.NETWORK, RecorderKeepAlive.runConstraints(context, false, true))
        assertNotNull(RecorderKeepAlive.NETWORK.requiredNetworkRequest)
        offline()
        // With no network at all the run gets Constraints.NONE, so it is not held back.
        assertEquals(Constraints.NONE, RecorderKeepAlive.runConstraints(context, false, true))
        // A run for Wi-Fi coming back, or one not asked to look, still waits.
        assertEquals(RecorderKeepAlive.NETWORK, RecorderKeepAlive.runConstraints(context, true, true))
        assertEquals(RecorderKeepAlive.NETWORK, RecorderKeepAlive.runConstraints(context, false, false))
    }
}
