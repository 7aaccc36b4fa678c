/*
 * Connects a media3 MediaController to PlaybackService's session and drives a copy of a test
 * recording through play, pause, seek, output change, audio focus, screen lock, becoming noisy and
 * the "both_ears" preference. Positions are read from SoundPosition, keyed by the file name that
 * play also gives as the media id. Shadow time moves only through pass, and state changes are
 * awaited with until. tearDown releases the controller before destroying the service.
 */
package com.lormevan.jemrec.capture

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.AppLauncher
import com.lormevan.jemrec.ComposeTree.until
import com.lormevan.jemrec.playback.BothEars
import com.lormevan.jemrec.playback.Output
import com.lormevan.jemrec.playback.SoundPosition
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

/**
 * A recording played through the app's own media session: a controller connects to
 * PlaybackService as the screen does, and plays, pauses, seeks and moves to the earpiece.
 */
@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    private lateinit var app: Application
    private lateinit var service: ServiceController<out Service>
    private lateinit var controller: MediaController
    private lateinit var recording: File

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        // The fixed name is both the media id and the SoundPosition key. The test data is copied
        // over it before every case.
        recording = File(app.filesDir, "20261020_165705_out.ogg")
        File("src/test/data/call.ogg").copyTo(recording, overwrite = true)
        service = AppLauncher.bindsSessionService(app)
        val name = ComponentName(app, PlaybackService::class.java)
        val future = MediaController.Builder(app, SessionToken(app, name)).buildAsync()
        // Waits until the future is done, so get returns without blocking.
        until { future.isDone }
        controller = future.get()
    }

    @After
    fun tearDown() {
        controller.release()
        service.destroy()
    }

    private fun pass(ms: Long) {
        // Steps of ms / 10: pass(800) runs 80 steps, each advancing the main looper 10 ms and
        // sleeping 2 ms of real time so other threads can keep up. A remainder under 10 ms is
        // dropped.
        repeat((ms / 10).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    /** Sets the recording on the session as the screen does, and plays it. */
    private fun play(title: String = "Phone call", subtitle: String? = null) {
        val uri = Uri.fromFile(recording)
        // The file's URI goes both into the request metadata and onto the item itself.
        controller.setMediaItem(
            MediaItem.Builder()
                .setMediaId(recording.name)
                .setMediaMetadata(MediaMetadata.Builder().setTitle(title).setArtist(subtitle).build())
                .setRequestMetadata(MediaItem.RequestMetadata.Builder().setMediaUri(uri).build())
                .setUri(uri)
                .build(),
        )
        controller.prepare()
        controller.play()
        // Duration stays TIME_UNSET until the file is open, so both conditions are awaited.
        until { controller.isPlaying && controller.duration != C.TIME_UNSET }
        // The session plays as soon as the recording is open; the sound runs once the engine is ready.
        until { (SoundPosition.of(recording.name) ?: 0) > 0 }
    }

    @Test
    fun playsPausesSeeksAndMovesToTheEarpiece() {
        play()
        // The file holds 150 Opus frames of 20 ms.
        assertEquals(3000.0, controller.duration.toDouble(), 25.0)

        // While it plays the screen reads the position from the session's player (SoundPosition).
        val sound = { SoundPosition.of(recording.name)!! }
        val from = sound()
        pass(800)
        val playedTo = sound()
        // After pass(800) the position must have moved 600 to 1000 ms, a 200 ms window around the
        // time passed.
        assertTrue("played from $from to $playedTo", playedTo - from in 600..1000)

        controller.pause()
        until { !controller.playWhenReady }
        val pausedAt = sound()
        pass(500)
        // Paused, the position must not move over 500 ms.
        assertEquals(pausedAt, sound())

        controller.seekTo(2000)
        // Waits for the seek to show before checking both SoundPosition and the session's position
        // against 2000, within 100 ms.
        until { sound() >= 1900 }
        assertEquals(2000.0, sound().toDouble(), 100.0)
        assertEquals(2000.0, controller.currentPosition.toDouble(), 100.0)

        // Earpiece attributes are expected to turn usage to voice communication and bring the
        // player back to READY at the same position, not playing.
        controller.setAudioAttributes(BothEars.attributes(Output.EARPIECE), false)
        until { controller.audioAttributes.usage == C.USAGE_VOICE_COMMUNICATION }
        until { controller.playbackState == Player.STATE_READY }
        assertEquals(2000.0, sound().toDouble(), 100.0)
        assertFalse(controller.isPlaying)
    }

    @Test
    fun audioFocusHoldsBackResumesStopsAndCanBeRefused() {
        play()
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        // The listener from the last focus request, called below as the system would.
        val focus = audio.lastAudioFocusRequest.listener

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        // A transient loss suppresses playback yet keeps playWhenReady, so a later gain resumes
        // it.
        until { controller.playbackSuppressionReason == Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS }
        assertTrue(controller.playWhenReady)
        assertFalse(controller.isPlaying)

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        until { controller.isPlaying }
        assertEquals(Player.PLAYBACK_SUPPRESSION_REASON_NONE, controller.playbackSuppressionReason)

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        until { !controller.playWhenReady }
        // A permanent loss pauses and abandons exactly the request that was made.
        assertEquals(audio.lastAudioFocusRequest.audioFocusRequest, audio.lastAbandonedAudioFocusRequest)

        // Refused focus: it stays paused.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        controller.play()
        pass(300)
        // With focus refused, play leaves playWhenReady false.
        assertFalse(controller.playWhenReady)
        assertFalse(controller.isPlaying)
    }

    @Test
    fun lockedScreenHidesTheTitlesAndNoisePauses() {
        // The title and subtitle go into the metadata as title and artist.
        play("Jordan Lee", "Phone call · today")
        assertEquals("Jordan Lee", controller.mediaMetadata.title.toString())

        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // Screen off swaps the title for "Call recording" and clears the artist;
        // ACTION_USER_PRESENT brings both back.
        until { controller.mediaMetadata.title.toString() == "Call recording" }
        assertNull(controller.mediaMetadata.artist)

        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        until { controller.mediaMetadata.title.toString() == "Jordan Lee" }
        assertEquals("Phone call · today", controller.mediaMetadata.artist.toString())

        // Becoming noisy pauses.
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        until { !controller.playWhenReady }
        assertFalse(controller.isPlaying)
    }

    @Test
    fun bothEarsChangedReopensWhereItWas() {
        play()
        val sound = { SoundPosition.of(recording.name)!! }
        // At least 500 ms is played before pausing, so the reopen has a position to return to.
        until { sound() >= 500 }
        controller.pause()
        until { !controller.playWhenReady }
        val at = sound()
        // The log is cleared so that the message checked below can only come from this change.
        ShadowLog.clear()
        app.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit().putBoolean("both_ears", false).commit()
        pass(100)
        // Turning both_ears off is expected to reopen the player, logged under the JemRec tag with
        // this exact message.
        assertTrue(ShadowLog.getLogsForTag("JemRec").any { it.msg == "player: open, each side in its own ear" })
        until { controller.playbackState == Player.STATE_READY }
        // After the reopen the position is back where it was paused, within 100 ms.
        assertEquals(at.toDouble(), sound().toDouble(), 100.0)
    }
}
