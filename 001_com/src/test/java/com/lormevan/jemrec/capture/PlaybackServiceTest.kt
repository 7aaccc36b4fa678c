package com.lormevan.jemrec.capture

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.playback.BothEars
import com.lormevan.jemrec.playback.Output
import com.lormevan.jemrec.playback.SoundPosition
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.time.Duration

/**
 * A recording played through the app's own media session: a controller connects to
 * PlaybackService as the screen does, and plays, pauses, seeks and moves to the earpiece.
 */
@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    private lateinit var app: Application
    private lateinit var service: ServiceController<PlaybackService>
    private lateinit var controller: MediaController
    private lateinit var recording: File

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        recording = File(app.filesDir, "20261020_165705_out.ogg")
        File("src/test/data/call.ogg").copyTo(recording, overwrite = true)
        service = Robolectric.buildService(PlaybackService::class.java).create()
        val name = ComponentName(app, PlaybackService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            name,
            service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(name)),
        )
        val future = MediaController.Builder(app, SessionToken(app, name)).buildAsync()
        until { future.isDone }
        controller = future.get()
    }

    @After
    fun tearDown() {
        controller.release()
        service.destroy()
    }

    /** Runs the main looper and lets time pass until [done] holds, for at most 10 s of fake time. */
    private fun until(done: () -> Boolean) {
        repeat(1000) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
        assertTrue("timed out", done())
    }

    private fun pass(ms: Long) {
        repeat((ms / 10).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    @Test
    fun playsPausesSeeksAndMovesToTheEarpiece() {
        val uri = Uri.fromFile(recording)
        controller.setMediaItem(
            MediaItem.Builder()
                .setMediaId(recording.name)
                .setMediaMetadata(MediaMetadata.Builder().setTitle("Phone call").build())
                .setRequestMetadata(MediaItem.RequestMetadata.Builder().setMediaUri(uri).build())
                .setUri(uri)
                .build(),
        )
        controller.prepare()
        controller.play()
        until { controller.playbackState == Player.STATE_READY && controller.duration != C.TIME_UNSET }
        // The file holds 150 Opus frames of 20 ms.
        assertEquals(3000.0, controller.duration.toDouble(), 25.0)

        until { controller.isPlaying }
        pass(800)
        val playedTo = controller.currentPosition
        assertTrue("played to $playedTo", playedTo in 300..1500)
        assertEquals(playedTo.toDouble(), SoundPosition.of(recording.name)!!.toDouble(), 200.0)

        controller.pause()
        until { !controller.playWhenReady }
        val pausedAt = controller.currentPosition
        pass(500)
        assertEquals(pausedAt, controller.currentPosition)

        controller.seekTo(2000)
        until { controller.currentPosition >= 1900 }
        assertEquals(2000.0, controller.currentPosition.toDouble(), 100.0)

        controller.setAudioAttributes(BothEars.attributes(Output.EARPIECE), false)
        until { controller.audioAttributes.usage == C.USAGE_VOICE_COMMUNICATION }
        until { controller.playbackState == Player.STATE_READY }
        assertEquals(2000.0, controller.currentPosition.toDouble(), 100.0)
        assertFalse(controller.isPlaying)
    }
}
