/*
 * Quality and mono are chosen through MainViewModel's setters, and the test waits until the
 * in-process daemon's Quality.bitRate and CallForm.current both change. A fresh model is then
 * expected to show mono again from what was stored.
 */
package com.lormevan.jemrec.shell

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.capture.CallMonitorServiceTest
import com.lormevan.jemrec.recordings.RecordingQuality
import com.lormevan.jemrec.ui.MainViewModel
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings' quality and mono or stereo, chosen through the model, reach the in-process daemon (`Z`, `f`). */
@RunWith(RobolectricTestRunner::class)
class SettingsPushTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun qualityAndMonoReachTheDaemon() {
        app.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit()
            .putString("daemon_token", CallMonitorServiceTest.TOKEN).commit()
        InProcessDaemon.start(CallMonitorServiceTest.TOKEN)
        // The daemon starts at 24000 and stereo, so both settings have to change for the loop to
        // end early.
        Quality.bitRate = 24_000
        CallForm.current = CallForm.STEREO
        val model = MainViewModel(app)
        model.setQuality(RecordingQuality.STANDARD)
        model.setMono(true)
        // The pushes complete asynchronously. Each round idles the main looper so that posted work
        // runs, then sleeps 50 ms, giving up to about 10 s for both values to arrive.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (Quality.bitRate == RecordingQuality.STANDARD.bitRate && CallForm.current == CallForm.MONO) break
            Thread.sleep(50)
        }
        assertTrue(Quality.bitRate == RecordingQuality.STANDARD.bitRate)
        assertTrue(CallForm.current == CallForm.MONO)
        // The app started again shows mono.
        assertTrue(MainViewModel(app, SavedStateHandle()).state.value.mono)
    }
}
