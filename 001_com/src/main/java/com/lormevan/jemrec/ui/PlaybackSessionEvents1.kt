package com.lormevan.jemrec.ui

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

// Refreshes the shown playback state on every batch of player events.
internal class PlaybackSessionEvents(private val playback: Playback) : Player.Listener {
    /**
     * Called once per batch, so several changes in one batch cause a single refresh.
     */
    override fun onEvents(player: Player, events: Player.Events) { playback.showPlayback() }
    // Reports a playback failure and stops playing.
    override fun onPlayerError(e: PlaybackException) {
        playback.log.tell("could not play that recording")
        playback.stopPlayback()
    }
}
