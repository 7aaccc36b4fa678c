/*
 * Sends one int with the controller stub to the remote session. Byte 0 seeks to the default
 * position of the media item at that index, and any other byte sets the repeat mode to that value.
 */
package androidx.media3.session;

import android.os.RemoteException;

public final /* synthetic */ class MediaControllerImplBase$$ExternalSyntheticLambda5 implements MediaControllerImplBase$RemoteSessionTask {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ MediaControllerImplBase f$0;
    public final /* synthetic */ int f$1;

    public /* synthetic */ MediaControllerImplBase$$ExternalSyntheticLambda5(MediaControllerImplBase mediaControllerImplBase, int i, byte br) {
        this.$r8$classId = br;
        this.f$0 = mediaControllerImplBase;
        this.f$1 = i;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int i) throws RemoteException {
        // No range check happens here, so an out-of-range index or mode reaches the session
        // exactly as given.
        int value = this.f$1;
        switch (this.$r8$classId) {
            case 0:
                iMediaSession.seekToDefaultPositionWithMediaItemIndex(this.f$0.controllerStub, i, value);
                return;
            default:
                iMediaSession.setRepeatMode(this.f$0.controllerStub, i, value);
                return;
        }
    }
}
