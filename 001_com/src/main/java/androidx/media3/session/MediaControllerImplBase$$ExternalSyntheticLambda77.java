/*
 * Sends a MediaItem plus a start position to the remote session. The item is bundled for the
 * connected session's interface version, and the long f$2 is passed unchanged as the start
 * position.
 */
package androidx.media3.session;

import android.os.RemoteException;

import androidx.media3.common.MediaItem;

public final /* synthetic */ class MediaControllerImplBase$$ExternalSyntheticLambda77 implements MediaControllerImplBase$RemoteSessionTask {
    public final /* synthetic */ MediaControllerImplBase f$0;
    public final /* synthetic */ MediaItem f$1;
    public final /* synthetic */ long f$2;

    public /* synthetic */ MediaControllerImplBase$$ExternalSyntheticLambda77(MediaControllerImplBase mediaControllerImplBase, MediaItem mediaItem, long j) {
        this.f$0 = mediaControllerImplBase;
        this.f$1 = mediaItem;
        this.f$2 = j;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int i) throws RemoteException {
        MediaItem mediaItem = this.f$1;
        MediaControllerImplBase mediaControllerImplBase = this.f$0;
        // f$2 is a long, so values beyond int range are kept, and no unit conversion happens here.
        iMediaSession.setMediaItemWithStartPosition(mediaControllerImplBase.controllerStub, i, mediaItem.toBundle(mediaControllerImplBase.getSessionInterfaceVersion(), true), this.f$2);
    }
}
