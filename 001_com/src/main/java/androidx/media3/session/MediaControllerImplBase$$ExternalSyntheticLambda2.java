/*
 * Combines three roles in one class bound to a MediaControllerImplBase. As a remote task it sends
 * one argument-free playback command to the session. As a listener event it announces changed
 * available commands. As an end-of-round event it bundles the round's flags into onEvents. The
 * byte fixed at construction picks the remote command, and the listener paths read the
 * controller's fields at the moment they are invoked.
 */
package androidx.media3.session;

import android.os.RemoteException;

import androidx.media3.common.FlagSet;
import androidx.media3.common.Player$Events;
import androidx.media3.common.Player$Listener;
import androidx.media3.common.util.ListenerSet$Event;
import androidx.media3.common.util.ListenerSet$IterationFinishedEvent;

public final /* synthetic */ class MediaControllerImplBase$$ExternalSyntheticLambda2 implements MediaControllerImplBase$RemoteSessionTask, ListenerSet$IterationFinishedEvent, ListenerSet$Event {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ MediaControllerImplBase f$0;

    public /* synthetic */ MediaControllerImplBase$$ExternalSyntheticLambda2(MediaControllerImplBase mediaControllerImplBase, byte b) {
        this.$r8$classId = b;
        this.f$0 = mediaControllerImplBase;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int i) throws RemoteException {
        // Bytes 1 to 13 each map to one session call that takes only the stub and the caller's
        // int. Any unlisted byte, including 0 and 14, reaches the default and sends seekToNext.
        switch (this.$r8$classId) {
            case 1:
                IMediaSession seekForwardSession = iMediaSession;
                seekForwardSession.seekForward(this.f$0.controllerStub, i);
                return;
            case 2:
                IMediaSession seekToDefaultSession = iMediaSession;
                seekToDefaultSession.seekToDefaultPosition(this.f$0.controllerStub, i);
                return;
            case 3:
                IMediaSession seekToPreviousSession = iMediaSession;
                seekToPreviousSession.seekToPrevious(this.f$0.controllerStub, i);
                return;
            case 4:
                IMediaSession clearSession = iMediaSession;
                clearSession.clearMediaItems(this.f$0.controllerStub, i);
                return;
            case 5:
                IMediaSession seekBackSession = iMediaSession;
                seekBackSession.seekBack(this.f$0.controllerStub, i);
                return;
            case 6:
                IMediaSession pauseSession = iMediaSession;
                pauseSession.pause(this.f$0.controllerStub, i);
                return;
            case 7:
                IMediaSession stopSession = iMediaSession;
                stopSession.stop(this.f$0.controllerStub, i);
                return;
            case 8:
                IMediaSession prepareSession = iMediaSession;
                prepareSession.prepare(this.f$0.controllerStub, i);
                return;
            case 9:
                IMediaSession muteSession = iMediaSession;
                // Sessions reporting interface version 6 or higher get the dedicated mute call.
                // For example, a session at version 5 instead receives setVolume with 0.0f.
                MediaControllerImplBase mediaControllerImplBase = this.f$0;
                // Older sessions have no mute call, so fall back to zero volume
                if (mediaControllerImplBase.getSessionInterfaceVersion() >= 6) {
                    muteSession.mute(mediaControllerImplBase.controllerStub, i);
                    return;
                } else {
                    muteSession.setVolume(mediaControllerImplBase.controllerStub, i, 0.0f);
                    return;
                }
            case 10:
                IMediaSession nextItemSession = iMediaSession;
                nextItemSession.seekToNextMediaItem(this.f$0.controllerStub, i);
                return;
            case 11:
                IMediaSession previousItemSession = iMediaSession;
                previousItemSession.seekToPreviousMediaItem(this.f$0.controllerStub, i);
                return;
            case 12:
                IMediaSession playSession = iMediaSession;
                playSession.play(this.f$0.controllerStub, i);
                return;
            default:
                IMediaSession seekToNextSession = iMediaSession;
                seekToNextSession.seekToNext(this.f$0.controllerStub, i);
                return;
        }
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final /* synthetic */ void invoke(Object obj) {
        // Both branches send the same callback, so the byte has no effect here.
        // intersectedPlayerCommands is read from the controller at call time, not captured at
        // construction.
        switch (this.$r8$classId) {
            case 14:
                ((Player$Listener) obj).onAvailableCommandsChanged(this.f$0.intersectedPlayerCommands);
                return;
            default:
                ((Player$Listener) obj).onAvailableCommandsChanged(this.f$0.intersectedPlayerCommands);
                return;
        }
    }

    @Override // androidx.media3.common.util.ListenerSet.IterationFinishedEvent
    public final /* synthetic */ void invoke(Object obj, FlagSet flagSet) {
        // Runs once a round of listener events ends. The FlagSet of events raised in that round is
        // wrapped in Player$Events and passed to onEvents with the MediaController held in
        // instance, so a listener can handle several changes together.
        Player$Listener listener = (Player$Listener) obj;
        listener.onEvents(this.f$0.instance, new Player$Events(flagSet));
    }
}
