package com.lormevan.jemrec.ui

import android.app.Application
import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import com.google.common.util.concurrent.ListenableFuture
import com.lormevan.jemrec.playback.BothEars
import com.lormevan.jemrec.playback.Output
import com.lormevan.jemrec.playback.PlayThrough
import com.lormevan.jemrec.playback.PlaybackRules
import com.lormevan.jemrec.playback.SoundPosition
import com.lormevan.jemrec.recordings.Recording
import com.lormevan.jemrec.recordings.Waveforms
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drives playback through a [MediaController]. It reflects the player's progress
 * on screen, and routes between the earpiece and the speaker through the [EarWatch].
 */
internal class Playback(
    private val app: Application,
    private val scope: CoroutineScope,
    val state: MutableStateFlow<UiState>,
    val log: ActionLog,
    private val connectSession: (app: Context) -> ListenableFuture<MediaController>,
) {

    val soundAt = SoundPosition::of

    val ear = EarWatch(app, Claims(this))
    var controller: MediaController? = null
    var connecting: ListenableFuture<MediaController>? = null
    private val whenConnected = mutableListOf<(MediaController) -> Unit>()
    var ticker: Job? = null
    var waveformJob: Job? = null

    // The ticker reflects only the picture on screen, so a backgrounded screen
    // costs nothing. A recording may keep playing behind it, just unpainted.
    private var screenUp = true
    val sessionEvents = object : Player.Listener {
        // Any batch of player events refreshes the screen.
        override fun onEvents(player: Player, events: Player.Events) {
            showPlayback()
        }
    }

    /** The controller's listener: added when it connects, removed before it is released. */
    val sessionListener = PlaybackSessionEvents(this)

    /** Play [recording], or pause or resume it when it is already the current item. */
    fun toggle(recording: Recording) {
        withController { startOn(it, recording) }
    }

    /** Pauses what plays, as the greeting's take needs quiet. */
    fun pause(): Job? = scope.launch { controller?.pause() }

    /** [toggle] on [controller]: play [recording], or pause or resume it when it is already the current item. */
    fun startOn(controller: MediaController, recording: Recording) {
        if (controller.currentMediaItem?.mediaId != recording.name) {
            controller.setMediaItem(recording.toMediaItem())
            val facts = ear.facts
            // With headphones connected, the item keeps its current attributes and no route is
            // chosen.
            if (!facts.headphones) {
                val output =
                    if (facts.playThrough == PlayThrough.EARPIECE) Output.EARPIECE else Output.SPEAKER
                if (controller.audioAttributes != BothEars.attributes(output)) {
                    // The attributes change only when they differ from the chosen route's; false
                    // leaves audio focus unhandled by the player.
                    controller.setAudioAttributes(BothEars.attributes(output), false)
                }
            }
            controller.prepare()
            controller.play()
        } else if (controller.isPlaying) {
            controller.pause()
        } else {
            // An idle player has to be prepared again before it can resume.
            if (controller.playbackState == Player.STATE_IDLE) controller.prepare()
            controller.play()
        }
    }

    /** Drop the shown waveform and load the one of [recording]. */
    fun loadWaveform(recording: Recording) {
        // Cancelling the previous load keeps a slower, older waveform from landing after a newer
        // one.
        waveformJob?.cancel()
        state.update { it.copy(waveform = null) }
        waveformJob = scope.launch {
            val waveform = withContext(Dispatchers.IO) { Waveforms.levels(app, recording.name, recording.uri) { true } }
            state.update { it.copy(waveform = waveform) }
        }
    }

    /** Stop playback and clear the player and what the screen shows of it. */
    fun stopPlayback() {
        ticker?.cancel()
        waveformJob?.cancel()
        // Drop anything still queued for the controller, and clear its items.
        whenConnected.clear()
        controller?.apply {
            stop()
            clearMediaItems()
        }
        state.update {
            it.copy(
                playingName = null,
                playing = false,
                earpiece = false,
                position = 0,
                duration = 0,
                waveform = null,
            )
        }
        // Reports that nothing plays, so the earpiece and speaker routing can be released.
        ear.player(null, playing = false, Output.SPEAKER, heldBack = false)
    }

    /** Run [body] against the connected controller, connecting on first use. */
    fun withController(body: (MediaController) -> Unit) {
        controller?.let { return body(it) }
        whenConnected += body
        // Only one connection is under way at a time; later callers just queue behind it and run
        // when it completes.
        if (connecting != null) return
        val future = connectSession(app)
        connecting = future
        future.addListener({ onConnected(future) }, app.mainExecutor)
    }

    private fun onConnected(connected: ListenableFuture<MediaController>) {
        runCatching { connected.get() }
            .onSuccess { controller ->
                this.controller = controller
                controller.addListener(sessionListener)
                // Queued bodies run in the order they were queued, on the main executor, before
                // the first screen refresh.
                whenConnected.forEach { it(controller) }
                whenConnected.clear()
                showPlayback()
            }
            .onFailure {
                // A later call starts a new connection; the queued bodies run once it connects.
                connecting = null
            }
    }

    /**
     * Reflect the player on screen, and run the ticker only while the screen is
     * showing and something plays.
     */
    fun showPlayback() {
        val player = controller ?: return
        val item = player.currentMediaItem
        val id = item?.mediaId
        // A new non-null item loads its waveform below; clearing to no item does not.
        val changed = id != null && id != state.value.playingName
        val output =
            if (player.audioAttributes.usage == C.USAGE_VOICE_COMMUNICATION) Output.EARPIECE else Output.SPEAKER
        state.update {
            if (id == null) {
                it.copy(
                    playingName = null,
                    playing = false,
                    earpiece = false,
                    position = 0,
                    duration = 0,
                    waveform = null,
                )
            } else {
                it.copy(
                    playingName = id,
                    playing = player.isPlaying,
                    earpiece = output == Output.EARPIECE,
                    position = if (player.isPlaying) soundAt(id) ?: player.currentPosition.toInt()
                    else player.currentPosition.toInt(),
                    duration = player.duration
                        .takeIf { it != C.TIME_UNSET }
                        ?.toInt() ?: 0,
                )
            }
        }
        ear.player(
            id,
            player.playWhenReady,
            output,
            player.playbackSuppressionReason == Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS,
        )
        if (changed) state.value.recordings.find { it.name == id }?.let { loadWaveform(it) }

        if (player.isPlaying && screenUp) {
            if (ticker?.isActive != true) {
                ticker = scope.launch {
                    // Rechecked every frame, so the ticker ends by itself once the screen goes
                    // down or playback stops; the guard above keeps at most one running.
                    while (screenUp && player.isPlaying) {
                        state.update { it.copy(position = player.currentPosition.toInt()) }
                        delay(Playhead.FRAME_MS)
                    }
                }
            }
        } else {
            ticker?.cancel()
        }
    }

    private fun Recording.toMediaItem(): MediaItem {
        // With a caller the title is the caller and the subtitle reads e.g. "Message · " plus the
        // when label; otherwise the kind is the title.
        val labels = caller?.let { PlaybackRules.Titles(it, "${kind()} · $whenLabel") }
            ?: PlaybackRules.Titles(kind(), whenLabel)
        return MediaItem.Builder()
            .setMediaId(name)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(labels.title)
                    .setArtist(labels.subtitle)
                    .build(),
            )
            .setRequestMetadata(
                MediaItem.RequestMetadata.Builder()
                    .setMediaUri(uri)
                    .build(),
            )
            .apply { uri?.let { setUri(it) } }
            .build()
    }

    /**
     * A message wins over an app name when both are set.
     */
    private fun Recording.kind(): String = when {
        message -> "Message"
        app != null -> "$app call"
        else -> "Phone call"
    }

}
