/*
 * Turns the state changes, playing flag and errors of one ExoPlayer into the owner's onChanged,
 * onFinished and onFailed callbacks, keeping the shared PlayClock in step. As in the analytics
 * listener, every handler returns early unless its ExoPlayer is still RecordingPlayer.player, so a
 * closed or replaced player cannot call back. Readiness is told once per listener. Reaching the
 * end clears the clock's time stamps and turns play-when-ready off before onFinished runs. A stop
 * while play is still wanted clears the stamps and notifies, and an error is logged with its
 * constant name and passed on to onFailed.
 */
package com.lormevan.jemrec.playback;

import android.util.Log;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import androidx.media3.exoplayer.ExoPlayer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class OpenPlayerListener implements Player.Listener {
    
    /**
     * Set on the first STATE_READY and never cleared, so ready states after later buffering or
     * seeking do not call onChanged again; open builds a new listener for each player, giving one
     * notice per open.
     */
    public boolean ready;

    public final RecordingPlayer player;
    public final ExoPlayer player$;  
    
    public final Function0<Unit> onChanged;
    public final Function0<Unit> onFinished;
    public final Function0<Unit> onFailed;

    public OpenPlayerListener(
        RecordingPlayer player, 
        ExoPlayer player$,
        Function0<Unit> onChanged, 
        Function0<Unit> onFinished,  
        Function0<Unit> onFailed) {
        
        this.player = player;
        this.player$ = player$;  this.onChanged = onChanged;
        this.onFinished = onFinished;  this.onFailed = onFailed;
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // A listener of a replaced player still receives that player's events; this check drops
        // them.
        if (player.player != player$) return;
        
        switch (playbackState) {
            case Player.STATE_READY:
                if (!ready) { ready = true;  onChanged.invoke(); }
                break;
                
            case Player.STATE_ENDED:
                // At the end both real-time stamps on the shared clock are cleared, as no more
                // audio will advance.
                PlayClock clock = (PlayClock) player.clock;
                clock.atMs = -1L;
                clock.dryAtMs = -1L;
                // Turning play-when-ready off leaves the player stopped at the end, so a later
                // seek does not start playback on its own.
                player$.setPlayWhenReady(false);
                
                onFinished.invoke();
                break;
        }
    }
    
    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // Only stops are handled here; starts reach onChanged through onAudioPositionAdvancing
        // once audio really moves.
        if (player.player != player$ || isPlaying) return;
        
        // The stamps set while audio was advancing are cleared; onAudioPositionAdvancing sets atMs
        // anew when audio moves again.
        PlayClock clock = (PlayClock) player.clock;
        clock.atMs = -1L;
        clock.dryAtMs = -1L;
        
        // pause() turns play-when-ready off before playing stops, so a requested pause is not
        // reported here, while a stop with play still wanted, such as buffering, is.
        if (player$.getPlayWhenReady()) {
            onChanged.invoke();
        }
    }
    
    @Override
    public void onPlayerError(PlaybackException error) {
        // Fails with NullPointerException on a null error.
        error.getClass();
        if (player.player != player$) return;
        
        // The switch only names the code for the log line; every code, known or not, ends in the
        // same onFailed call.
        String msg; int errorCode = error.errorCode;
        switch(errorCode) {
            case 1000:
                msg = "ERROR_CODE_UNSPECIFIED";
                break;
            case 1001:
                msg = "ERROR_CODE_REMOTE_ERROR";
                break;
            case 1002:
                msg = "ERROR_CODE_BEHIND_LIVE_WINDOW";
                break;
            case 1003:
                msg = "ERROR_CODE_TIMEOUT";
                break;
            case 1004:
                msg = "ERROR_CODE_FAILED_RUNTIME_CHECK";
                break;
            case 2000:
                msg = "ERROR_CODE_IO_UNSPECIFIED";
                break;
            case 2001:
                msg = "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED";
                break;
            case 2002:
                msg = "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT";
                break;
            case 2003:
                msg = "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE";
                break;
            case 2004:
                msg = "ERROR_CODE_IO_BAD_HTTP_STATUS";
                break;
            case 2005:
                msg = "ERROR_CODE_IO_FILE_NOT_FOUND";
                break;
            case 2006:
                msg = "ERROR_CODE_IO_NO_PERMISSION";
                break;
            case 2007:
                msg = "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED";
                break;
            case 2008:
                msg = "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE";
                break;
            case 3001:
                msg = "ERROR_CODE_PARSING_CONTAINER_MALFORMED";
                break;
            case 3002:
                msg = "ERROR_CODE_PARSING_MANIFEST_MALFORMED";
                break;
            case 3003:
                msg = "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED";
                break;
            case 3004:
                msg = "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED";
                break;
            case 4001:
                msg = "ERROR_CODE_DECODER_INIT_FAILED";
                break;
            case 4002:
                msg = "ERROR_CODE_DECODER_QUERY_FAILED";
                break;
            case 4003:
                msg = "ERROR_CODE_DECODING_FAILED";
                break;
            case 4004:
                msg = "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES";
                break;
            case 4005:
                msg = "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED";
                break;
            case 4006:
                msg = "ERROR_CODE_DECODING_RESOURCES_RECLAIMED";
                break;
            case 5001:
                msg = "ERROR_CODE_AUDIO_TRACK_INIT_FAILED";
                break;
            case 5002:
                msg = "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED";
                break;
            case 5003:
                msg = "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED";
                break;
            case 5004:
                msg = "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED";
                break;
            case 6000:
                msg = "ERROR_CODE_DRM_UNSPECIFIED";
                break;
            case 6001:
                msg = "ERROR_CODE_DRM_SCHEME_UNSUPPORTED";
                break;
            case 6002:
                msg = "ERROR_CODE_DRM_PROVISIONING_FAILED";
                break;
            case 6003:
                msg = "ERROR_CODE_DRM_CONTENT_ERROR";
                break;
            case 6004:
                msg = "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED";
                break;
            case 6005:
                msg = "ERROR_CODE_DRM_DISALLOWED_OPERATION";
                break;
            case 6006:
                msg = "ERROR_CODE_DRM_SYSTEM_ERROR";
                break;
            case 6007:
                msg = "ERROR_CODE_DRM_DEVICE_REVOKED";
                break;
            case 6008:
                msg = "ERROR_CODE_DRM_LICENSE_EXPIRED";
                break;
            case 7000:
                msg = "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED";
                break;
            case 7001:
                msg = "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED";
                break;
            default:
                // Codes from 1,000,000 up count as custom and share one label instead of a name.
                if (errorCode >= 1000000) {
                    msg = "custom error code";
                } else {
                    // Negative codes are looked up in this inner switch; any code matched by
                    // neither switch is logged as invalid.
                    switch(errorCode) {
                        case -110:
                            msg = "ERROR_CODE_CONTENT_ALREADY_PLAYING";
                            break;
                        case -109:
                            msg = "ERROR_CODE_END_OF_PLAYLIST";
                            break;
                        case -108:
                            msg = "ERROR_CODE_SETUP_REQUIRED";
                            break;
                        case -107:
                            msg = "ERROR_CODE_SKIP_LIMIT_REACHED";
                            break;
                        case -106:
                            msg = "ERROR_CODE_NOT_AVAILABLE_IN_REGION";
                            break;
                        case -105:
                            msg = "ERROR_CODE_PARENTAL_CONTROL_RESTRICTED";
                            break;
                        case -104:
                            msg = "ERROR_CODE_CONCURRENT_STREAM_LIMIT";
                            break;
                        case -103:
                            msg = "ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED";
                            break;
                        case -102:
                            msg = "ERROR_CODE_AUTHENTICATION_EXPIRED";
                            break;
                        case -100:
                            msg = "ERROR_CODE_DISCONNECTED";
                            break;
                        case -6:
                            msg = "ERROR_CODE_NOT_SUPPORTED";
                            break;
                        case -4:
                            msg = "ERROR_CODE_PERMISSION_DENIED";
                            break;
                        case -3:
                            msg = "ERROR_CODE_BAD_VALUE";
                            break;
                        case -2:
                            msg = "ERROR_CODE_INVALID_STATE";
                            break;
                        default:
                            msg = "invalid error code";
                    }
                }
        }
        
        // The exception is attached to the log call, so its stack trace is written along with the
        // code name.
        Log.e("JemRec", "player: error " + msg, error);

        // This handler neither closes nor releases the player; what follows the failure is left to
        // onFailed.
        onFailed.invoke();
    }
}
