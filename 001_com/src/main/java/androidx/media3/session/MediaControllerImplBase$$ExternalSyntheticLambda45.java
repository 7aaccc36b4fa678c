/*
 * Sends a float setting to the remote session. Byte 0 sets the playback speed and byte 1 sets the
 * volume. Any other byte unmutes, with f$1 holding the volume to restore on sessions that are too
 * old for the unmute call.
 */
package androidx.media3.session;

import android.os.RemoteException;

public final /* synthetic */ class MediaControllerImplBase$$ExternalSyntheticLambda45 implements MediaControllerImplBase$RemoteSessionTask {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ MediaControllerImplBase f$0;
    public final /* synthetic */ float f$1;

    public /* synthetic */ MediaControllerImplBase$$ExternalSyntheticLambda45(MediaControllerImplBase mediaControllerImplBase, float f, byte br) {
        this.$r8$classId = br;
        this.f$0 = mediaControllerImplBase;
        this.f$1 = f;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int i) throws RemoteException {
        float f = this.f$1;
        switch (this.$r8$classId) {
            case 0:
                iMediaSession.setPlaybackSpeed(this.f$0.controllerStub, i, f);
                return;
            case 1:
                iMediaSession.setVolume(this.f$0.controllerStub, i, f);
                return;
            default:
                IMediaSession targetSession = iMediaSession;
                // Version 6 is the threshold. At 6 or above the float is ignored and unmute is
                // sent. Below it, for example at version 5 with f$1 of 0.8f, the session receives
                // setVolume(0.8f).
                MediaControllerImplBase mediaControllerImplBase = this.f$0;
                // Older sessions have no unmute call, so restore the volume directly
                if (mediaControllerImplBase.getSessionInterfaceVersion() >= 6) {
                    targetSession.unmute(mediaControllerImplBase.controllerStub, i);
                    return;
                } else {
                    targetSession.setVolume(mediaControllerImplBase.controllerStub, i, f);
                    return;
                }
        }
    }
}
