/*
 * Replays one PlayerInfo change to a single Player listener, with the captured Integer passed as
 * the reason code that goes with the event. The byte picks the event: 0 is a timeline change, 1 is
 * a position discontinuity, and any other byte is a play-when-ready change.
 */
package androidx.media3.session;

import androidx.media3.common.Player$Listener;
import androidx.media3.common.Player$PositionInfo;
import androidx.media3.common.util.ListenerSet$Event;

public final /* synthetic */ class MediaControllerImplBase$$ExternalSyntheticLambda17 implements ListenerSet$Event {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ PlayerInfo f$0;
    public final /* synthetic */ Integer f$1;

    public /* synthetic */ MediaControllerImplBase$$ExternalSyntheticLambda17(PlayerInfo playerInfo, Integer num, byte br) {
        this.$r8$classId = br;
        this.f$0 = playerInfo;
        this.f$1 = num;
    }

    @Override
    public final void invoke(Object obj) {
        Player$PositionInfo oldPositionInfo;
        // Every branch unboxes f$1 with intValue(), so a null Integer would throw here; callers
        // must always supply a value.
        switch (this.$r8$classId) {
            case 0:
                ((Player$Listener) obj).onTimelineChanged(this.f$0.timeline, this.f$1.intValue());
                return;
            case 1:
                PlayerInfo playerInfo = this.f$0;
                // Both the old and the new position come from the same PlayerInfo, so the listener
                // receives the pair exactly as that snapshot recorded it.
                oldPositionInfo = playerInfo.oldPositionInfo;
                Player$PositionInfo newPositionInfo = playerInfo.newPositionInfo;
                ((Player$Listener) obj).onPositionDiscontinuity(oldPositionInfo, newPositionInfo, this.f$1.intValue());
                return;
            default:
                boolean z = this.f$0.playWhenReady;
                ((Player$Listener) obj).onPlayWhenReadyChanged(z, this.f$1.intValue());
                return;
        }
    }
}
