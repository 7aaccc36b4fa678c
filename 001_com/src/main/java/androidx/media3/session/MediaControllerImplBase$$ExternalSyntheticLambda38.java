/*
 * Reports a PlaybackException to one listener, picked by the byte. Bytes 0 and 3 call
 * onPlayerErrorChanged, byte 2 and any unlisted byte call onPlayerError, and byte 1 forwards to
 * AnalyticsListener.onPlayerError along with the event time.
 */
package androidx.media3.session;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player$Listener;
import androidx.media3.common.util.ListenerSet$Event;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.AnalyticsListener$EventTime;

public final /* synthetic */ class MediaControllerImplBase$$ExternalSyntheticLambda38 implements ListenerSet$Event {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ PlaybackException f$0;
    /**
     * This field is not final, unlike f$0, because only the analytics constructor assigns it.
     */
    public /* synthetic */ AnalyticsListener$EventTime f$1;

    public /* synthetic */ MediaControllerImplBase$$ExternalSyntheticLambda38(PlaybackException playbackException, byte br) {
        this.$r8$classId = br;
        this.f$0 = playbackException;
    }

    /**
     * This constructor always sets byte 1 and stores the event time. The first constructor leaves
     * f$1 null, so it must not be given byte 1, or the analytics listener would receive a null
     * event time.
     */
    public /* synthetic */ MediaControllerImplBase$$ExternalSyntheticLambda38(AnalyticsListener$EventTime eventTime, PlaybackException playbackException) {
        this.$r8$classId = (byte) 1;
        this.f$1 = eventTime;
        this.f$0 = playbackException;
    }

    @Override
    public final void invoke(Object obj) {
        switch (this.$r8$classId) {
            case 0:
                ((Player$Listener) obj).onPlayerErrorChanged(this.f$0);
                return;
            case 1:
                ((AnalyticsListener) obj).onPlayerError(this.f$1, this.f$0);
                return;
            case 2:
                ((Player$Listener) obj).onPlayerError(this.f$0);
                return;
            case 3:
                ((Player$Listener) obj).onPlayerErrorChanged(this.f$0);
                return;
            default:
                ((Player$Listener) obj).onPlayerError(this.f$0);
                return;
        }
    }
}
