/*
 * Tries the finishing step again on a model whose stored answers put every earlier setup question
 * behind it, then waits for the model to report a failure. It checks the exact failure text, that
 * setup was never marked complete, and that the step fell back to NEEDS_CONNECTION.
 */
package com.lormevan.jemrec.ui

import android.Manifest
import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.setup.SetupStep
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The finishing card's Try again through MainViewModel when no phone answers (its own JVM, so no
 * adbd stand-in from another test is there): setup says the recorder did not start and is not
 * complete.
 */
@RunWith(RobolectricTestRunner::class)
class SetupFinishTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun aFinishThatCannotStartTheRecorderSaysWhy() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val prefs = app.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
        // Each flag is stored as an answer already given, so the model starts at the finish rather
        // than on an earlier card.
        prefs.edit {
            putBoolean("hide_debug_notification", false)
            putBoolean("keep_paired_asked", true)
            putBoolean("setup_background_asked", true)
            putBoolean("setup_dev_options_confirmed", true)
            putBoolean("setup_paired", true)
        }
        val model = MainViewModel(app)
        model.retryFinish()
        // The deadline is 90 seconds, and the loop ends only when a failure message is set and the
        // model is no longer busy, so the asserts never read a half-finished attempt.
        val end = System.currentTimeMillis() + 90_000
        while (model.state.value.finishFailed == null || model.state.value.busy) {
            check(System.currentTimeMillis() < end) { "no failure said; setup stands at ${model.state.value.step}" }
            // The looper's clock moves on 50 ms each turn so that the model's posted waits run
            // out, and the sleep lets its background work go on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        assertEquals("the recorder did not start", model.state.value.finishFailed)
        // A missing key reads as false too, so this passes whether the key is absent or stored as
        // false.
        assertFalse(prefs.getBoolean("setup_complete", false))
        assertEquals(SetupStep.NEEDS_CONNECTION, model.state.value.step)
    }
}
