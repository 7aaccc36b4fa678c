/*
 * Sends one MediaItem to the remote session, converted with toBundle using the session's interface
 * version and true as the second argument. Byte 0 calls setMediaItem, and any other byte calls
 * setMediaItemWithResetPosition with reset set to true.
 */
package androidx.media3.session;

import android.os.RemoteException;

import androidx.media3.common.MediaItem;

public final /* synthetic */ class MediaControllerImplBase$$ExternalSyntheticLambda73 implements MediaControllerImplBase$RemoteSessionTask {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ MediaControllerImplBase f$0;
    public final /* synthetic */ MediaItem f$1;

    public /* synthetic */ MediaControllerImplBase$$ExternalSyntheticLambda73(MediaControllerImplBase mediaControllerImplBase, MediaItem mediaItem, byte br) {
        this.$r8$classId = br;
        this.f$0 = mediaControllerImplBase;
        this.f$1 = mediaItem;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int i) throws RemoteException {
        switch (this.$r8$classId) {
            case 0:
                MediaItem mediaItem = this.f$1;
                // The version is read when the task runs, so the bundle matches the session that
                // is connected at that moment.
                iMediaSession.setMediaItem(this.f$0.controllerStub, i, mediaItem.toBundle(this.f$0.getSessionInterfaceVersion(), true));
                return;
            default:
                MediaControllerImplBase mediaControllerImplBase = this.f$0;
                iMediaSession.setMediaItemWithResetPosition(mediaControllerImplBase.controllerStub, i, this.f$1.toBundle(mediaControllerImplBase.getSessionInterfaceVersion(), true), true);
                return;
        }
    }
}
