/*
 * Sends a single boolean setting to the remote session along with the controller stub and the
 * caller's int. Byte 0 sets play-when-ready, and any other byte sets shuffle mode.
 */
package androidx.media3.session;

import android.os.RemoteException;

public final /* synthetic */ class MediaControllerImplBase$$ExternalSyntheticLambda4 implements MediaControllerImplBase$RemoteSessionTask {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ MediaControllerImplBase f$0;
    public final /* synthetic */ boolean f$1;

    public /* synthetic */ MediaControllerImplBase$$ExternalSyntheticLambda4(MediaControllerImplBase mediaControllerImplBase, boolean z, byte br) {
        this.$r8$classId = br;
        this.f$0 = mediaControllerImplBase;
        this.f$1 = z;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int i) throws RemoteException {
        // The flag is read once before the switch because both branches pass it on unchanged.
        boolean z = this.f$1;
        switch (this.$r8$classId) {
            case 0:
                iMediaSession.setPlayWhenReady(this.f$0.controllerStub, i, z);
                return;
            default:
                iMediaSession.setShuffleModeEnabled(this.f$0.controllerStub, i, z);
                return;
        }
    }
}
