/*
 * The daemon token and STANDARD quality are stored in the "jemrec" prefs, and the in-process
 * daemon is started with the same token. DaemonClient.pushQuality then has to move the daemon's
 * Quality.bitRate away from a known value to STANDARD's rate.
 */
package com.lormevan.jemrec.shell

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.capture.CallMonitorServiceTest
import com.lormevan.jemrec.recorder.DaemonClient
import com.lormevan.jemrec.recordings.RecordingQuality
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings' quality row: the stored quality reaches the daemon's encoder through `Z`. */
@RunWith(RobolectricTestRunner::class)
class QualityPushTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun storedQualityIsPushedToTheDaemon() = runBlocking {
        val prefs = app.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
        prefs.edit().putString("daemon_token", CallMonitorServiceTest.TOKEN)
            .putString("recording_quality", RecordingQuality.STANDARD.name).commit()
        InProcessDaemon.start(CallMonitorServiceTest.TOKEN)
        // The bitrate is set to 24000 first, so the final check shows a push only when STANDARD's
        // rate differs from this value.
        Quality.bitRate = 24_000
        assertTrue(DaemonClient.pushQuality(app))
        assertEquals(RecordingQuality.STANDARD.bitRate, Quality.bitRate)
    }
}
