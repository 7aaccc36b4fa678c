/*
 * Reacts to the remote session's process dying. binderDied is called on a binder thread, so the
 * work is handed to the MediaController's application looper instead of running here.
 */
package androidx.media3.session;

import android.os.IBinder;

import androidx.activity.ComponentDialog$$ExternalSyntheticLambda3;

public final /* synthetic */ class MediaControllerImplBase$$ExternalSyntheticLambda3 implements IBinder.DeathRecipient {
    public final /* synthetic */ MediaControllerImplBase f$0;

    public /* synthetic */ MediaControllerImplBase$$ExternalSyntheticLambda3(MediaControllerImplBase mediaControllerImplBase) {
        this.f$0 = mediaControllerImplBase;
    }

    @Override // android.os.IBinder.DeathRecipient
    public final void binderDied() {
        final MediaControllerImplBase mediaControllerImplBase = this.f$0;
        MediaController instance = mediaControllerImplBase.instance;
        // The task is built from the MediaController with selector 27.
        instance.runOnApplicationLooper(new ComponentDialog$$ExternalSyntheticLambda3(instance, (byte) 27));
    }
}
