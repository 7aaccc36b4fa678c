/*
 * Sends a custom session command and its extra Bundle to the remote session, passing the
 * controller's stub so the session can answer back. The byte stored at construction chooses
 * between the plain call and the call with progress updates.
 */
package androidx.media3.session;

import android.os.Bundle;
import android.os.RemoteException;

public final /* synthetic */ class MediaControllerImplBase$$ExternalSyntheticLambda1 implements MediaControllerImplBase$RemoteSessionTask {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ MediaControllerImplBase f$0;
    public final /* synthetic */ SessionCommand f$1;
    public final /* synthetic */ Bundle f$2;

    public /* synthetic */ MediaControllerImplBase$$ExternalSyntheticLambda1(MediaControllerImplBase mediaControllerImplBase, SessionCommand sessionCommand, Bundle bundle, byte br) {
        this.$r8$classId = br;
        this.f$0 = mediaControllerImplBase;
        this.f$1 = sessionCommand;
        this.f$2 = bundle;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int i) throws RemoteException {
        // Byte 0 picks the plain custom command. Any other byte picks the progress-update variant,
        // which is always passed false as its final flag.
        switch (this.$r8$classId) {
            case 0:
                iMediaSession.onCustomCommand(this.f$0.controllerStub, i, this.f$1.toBundle(), this.f$2);
                return;
            default:
                iMediaSession.onCustomCommandWithProgressUpdate(this.f$0.controllerStub, i, this.f$1.toBundle(), this.f$2, false);
                return;
        }
    }
}
