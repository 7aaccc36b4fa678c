/*
 * Performs one of two pieces of controller upkeep on whatever thread runs it. Byte 0 tears down
 * the service binding and clears the stub's controller reference, and any other byte applies a
 * queued PlayerInfo.
 */
package androidx.media3.session;

public final /* synthetic */ class MediaControllerImplBase$$ExternalSyntheticLambda47 implements Runnable {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ MediaControllerImplBase f$0;

    public /* synthetic */ MediaControllerImplBase$$ExternalSyntheticLambda47(MediaControllerImplBase mediaControllerImplBase, byte br) {
        this.$r8$classId = br;
        this.f$0 = mediaControllerImplBase;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                MediaControllerImplBase mediaControllerImplBase = this.f$0;
                // The null check and the reset after unbinding let this run repeatedly without
                // unbinding twice, which Context rejects with an exception.
                if (mediaControllerImplBase.serviceConnection != null) {
                    mediaControllerImplBase.context.unbindService(mediaControllerImplBase.serviceConnection);
                    mediaControllerImplBase.serviceConnection = null;
                }
                // This clear runs even when no service binding existed, so the stub's controller
                // reference is dropped in both cases.
                mediaControllerImplBase.controllerStub.controller.clear();
                return;
            default:
                MediaControllerImplBase controllerImpl = this.f$0;
                PlayerInfo playerInfo = controllerImpl.pendingPlayerInfo;
                // A null pendingPlayerInfo means nothing is queued, and the task does nothing.
                // Otherwise the queued info is applied with no bundling exclusions.
                if (playerInfo != null) {
                    controllerImpl.onPlayerInfoChanged(playerInfo, PlayerInfo$BundlingExclusions.NONE);
                    return;
                }
                return;
        }
    }
}
