/*
 * Watches the audio pipeline of one ExoPlayer and feeds what it sees into the PlayClock shared
 * with the owning RecordingPlayer. Each callback first checks that its ExoPlayer is still the one
 * RecordingPlayer holds, so events from a player that was closed or replaced are dropped. Decoder
 * start and release toggle decoderUp, which seekTo reads. Audio that starts advancing anchors the
 * clock to real time, and an underrun falls back to the player's own position. Underrun handling
 * calls onChanged only when one of its branches changes the clock.
 */
package com.lormevan.jemrec.playback;

import android.os.SystemClock;
import android.util.Log;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class OpenAnalyticsListener implements AnalyticsListener {
    
    public final RecordingPlayer player;
    public final ExoPlayer player$;  
    
    public final Function0<Unit> onChanged;

    public OpenAnalyticsListener(
        RecordingPlayer player, 
        ExoPlayer player$,
        Function0<Unit> onChanged) {
        
        this.player = player;
        this.player$ = player$;  this.onChanged = onChanged;
    }

    @Override
    public void onAudioDecoderInitialized(AnalyticsListener.EventTime eventTime, String name, long initializedTimestampMs, long initializationDurationMs) {
        // Fails with NullPointerException on a null name before any state changes.
        name.getClass();
        if (player.player == player$) player.decoderUp = true;
    }

    @Override
    public void onAudioDecoderReleased(AnalyticsListener.EventTime eventTime, String name) {
        name.getClass();
        if (player.player == player$) player.decoderUp = false;
    }
    
    @Override
    public void onAudioPositionAdvancing(AnalyticsListener.EventTime eventTime, long playoutStartSystemTimeMs) {
        if (player.player == player$ && player$.isPlaying()) {
            PlayClock clock = (PlayClock) player.clock;
            // Converts the wall-clock playout start into the elapsedRealtime timebase: with the
            // wall clock at 10,500, playout started at 10,200 and elapsedRealtime at 5,000, atMs
            // becomes 5,000 − 300 = 4,700.
            clock.atMs = SystemClock.elapsedRealtime() - (System.currentTimeMillis() - playoutStartSystemTimeMs);
            clock.heldMs = -1L;
            clock.dryAtMs = -1L;
            clock.resumedAhead = false;
            // Clearing soughtMs marks a pending seek as landed, which lets later underruns adjust
            // the clock again.
            clock.soughtMs = -1L;
            
            onChanged.invoke();
        }
    }

    @Override
    public void onAudioUnderrun(AnalyticsListener.EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        if (player.player == player$) {
            Log.i("JemRec", ("player: underrun, " + bufferSizeMs) + " ms of track, " + elapsedSinceLastFeedMs + " ms since its last feed");
            
            PlayClock clock = (PlayClock) player.clock;
            long playedMs = player$.getCurrentPosition();

            // A pending seek keeps its own target.
            if (clock.soughtMs >= 0L) return; 

            // An anchored clock is dropped: the player's reported position becomes the new start,
            // and dryAtMs records where the track ran dry.
            if (clock.atMs >= 0L) {
                clock.fromMs = playedMs;
                clock.atMs = -1L;
                clock.dryAtMs = playedMs;
            } else if (clock.heldMs > playedMs) {
                clock.heldMs = playedMs;
            } else {
                // With no anchor and no higher hold, only an earlier resume ahead of the player is
                // pulled back; otherwise nothing changed and no one is told.
                if (!clock.resumedAhead || clock.fromMs <= playedMs) return;
                clock.fromMs = playedMs;
                clock.resumedAhead = false;
            }

            Log.i("JemRec", "player: the audio track ran dry; the playhead goes on from the player's word");
            onChanged.invoke();
        }
    }
}
