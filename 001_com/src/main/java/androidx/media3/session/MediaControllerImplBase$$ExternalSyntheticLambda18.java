/*
 * Delivers one field of a PlayerInfo snapshot to a Player listener, choosing the callback by the
 * byte fixed at construction, so one class covers twenty-two change notifications. Each branch
 * reads only the captured PlayerInfo and never the controller. Any byte outside 0 to 20 falls to
 * the default branch and reports the playback state.
 */
package androidx.media3.session;

import androidx.media3.common.Player$Listener;
import androidx.media3.common.util.ListenerSet$Event;

public final /* synthetic */ class MediaControllerImplBase$$ExternalSyntheticLambda18 implements ListenerSet$Event {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ PlayerInfo f$0;

    public /* synthetic */ MediaControllerImplBase$$ExternalSyntheticLambda18(PlayerInfo playerInfo, byte br) {
        this.$r8$classId = br;
        this.f$0 = playerInfo;
    }

    @Override
    public final void invoke(Object obj) {
        boolean z;
        // Cases 9 and 10 both report cues. Case 9 passes the bare cue list and case 10 passes the
        // whole CueGroup, matching the listener's two onCues overloads.
        switch (this.$r8$classId) {
            case 0:
                ((Player$Listener) obj).onPlaybackSuppressionReasonChanged(this.f$0.playbackSuppressionReason);
                return;
            case 1:
                ((Player$Listener) obj).onIsPlayingChanged(this.f$0.isPlaying);
                return;
            case 2:
                ((Player$Listener) obj).onPlaybackParametersChanged(this.f$0.playbackParameters);
                return;
            case 3:
                ((Player$Listener) obj).onRepeatModeChanged(this.f$0.repeatMode);
                return;
            case 4:
                ((Player$Listener) obj).onShuffleModeEnabledChanged(this.f$0.shuffleModeEnabled);
                return;
            case 5:
                ((Player$Listener) obj).onPlaylistMetadataChanged(this.f$0.playlistMetadata);
                return;
            case 6:
                ((Player$Listener) obj).onVolumeChanged(this.f$0.volume);
                return;
            case 7:
                ((Player$Listener) obj).onAudioAttributesChanged(this.f$0.audioAttributes);
                return;
            case 8:
                ((Player$Listener) obj).onAudioSessionIdChanged(this.f$0.audioSessionId);
                return;
            case 9:
                ((Player$Listener) obj).onCues(this.f$0.cueGroup.cues);
                return;
            case 10:
                ((Player$Listener) obj).onCues(this.f$0.cueGroup);
                return;
            case 11:
                ((Player$Listener) obj).onDeviceInfoChanged(this.f$0.deviceInfo);
                return;
            case 12:
                // Device volume and the muted flag travel together in one callback, so both are
                // read from the same snapshot before the call.
                PlayerInfo playerInfo = this.f$0;
                int i = playerInfo.deviceVolume;
                z = playerInfo.deviceMuted;
                ((Player$Listener) obj).onDeviceVolumeChanged(i, z);
                return;
            case 13:
                ((Player$Listener) obj).onVideoSizeChanged(this.f$0.videoSize);
                return;
            case 14:
                ((Player$Listener) obj).onSeekBackIncrementChanged(this.f$0.seekBackIncrementMs);
                return;
            case 15:
                ((Player$Listener) obj).onSeekForwardIncrementChanged(this.f$0.seekForwardIncrementMs);
                return;
            case 16:
                ((Player$Listener) obj).onMaxSeekToPreviousPositionChanged(this.f$0.maxSeekToPreviousPositionMs);
                return;
            case 17:
                ((Player$Listener) obj).onTrackSelectionParametersChanged(this.f$0.trackSelectionParameters);
                return;
            case 18:
                ((Player$Listener) obj).onTracksChanged(this.f$0.currentTracks);
                return;
            case 19:
                ((Player$Listener) obj).onMediaMetadataChanged(this.f$0.mediaMetadata);
                return;
            case 20:
                ((Player$Listener) obj).onIsLoadingChanged(this.f$0.isLoading);
                return;
            // Byte 21 and every unlisted byte land here. A new callback needs its own case above
            // this branch, or it would be reported as a playback state change.
            default:
                ((Player$Listener) obj).onPlaybackStateChanged(this.f$0.playbackState);
                return;
        }
    }
}
