/*
 * Carries two unrelated jobs, chosen by which interface method is called. As a remote task, f$0 is
 * the controller, f$1 the AudioAttributes, and f$2 the flag sent with them. As a future resolver,
 * f$0 is a MediaNotificationManager, f$1 a MediaSession, and f$2 a flag forwarded to the update
 * step; the resolver either removes the media notification or starts building a new one. The
 * Object fields are cast on use, so a mismatched pairing fails with ClassCastException.
 */
package androidx.media3.session;

import android.os.RemoteException;

import androidx.concurrent.futures.CallbackToFutureAdapter$Completer;
import androidx.concurrent.futures.CallbackToFutureAdapter$Resolver;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.util.Util;

import com.google.common.collect.ImmutableList;

public final /* synthetic */ class MediaControllerImplBase$$ExternalSyntheticLambda71 implements MediaControllerImplBase$RemoteSessionTask, CallbackToFutureAdapter$Resolver {
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ boolean f$2;

    public /* synthetic */ MediaControllerImplBase$$ExternalSyntheticLambda71(Object target, Object argument, boolean z) {
        this.f$0 = target;
        this.f$1 = argument;
        this.f$2 = z;
    }

    @Override // androidx.concurrent.futures.CallbackToFutureAdapter.Resolver
    public final Object attachCompleter(CallbackToFutureAdapter$Completer completer) {
        final MediaNotificationManager mediaNotificationManager = (MediaNotificationManager) this.f$0;
        final MediaSession mediaSession = (MediaSession) this.f$1;
        boolean z = this.f$2;
        MediaSessionService mediaSessionService = mediaNotificationManager.mediaSessionService;
        // If the service no longer holds the session, or the session should not show a
        // notification, the service stops being foreground and any current notification is
        // cancelled. The future then completes at once with null.
        if (!mediaSessionService.isSessionAdded(mediaSession) || !mediaNotificationManager.shouldShowNotification(mediaSession)) {
            String str = Util.DEVICE_DEBUG_INFO;
            mediaSessionService.stopForeground(1);
            if (mediaNotificationManager.mediaNotification != null) {
                mediaNotificationManager.notificationManager.cancel(1001);
                mediaNotificationManager.totalNotificationCount++;
                mediaNotificationManager.mediaNotification = null;
            }
            completer.set(null);
            return "notificationRemoved";
        }
        // Pre-increment gives each update a fresh number. For example, a count of 4 becomes 5, and
        // 5 is captured in the callback built below.
        final int i = ++mediaNotificationManager.totalNotificationCount;
        final MediaController connectedControllerForSession = mediaNotificationManager.getConnectedControllerForSession(mediaSession);
        connectedControllerForSession.verifyApplicationThread();
        MediaController$MediaControllerImpl mediaControllerImpl = connectedControllerForSession.impl;
        // A controller that is not connected contributes no button preferences, so an empty list
        // is passed on instead.
        ImmutableList mediaButtonPreferences = mediaControllerImpl.isConnected() ? mediaControllerImpl.getMediaButtonPreferences() : ImmutableList.of();
        final MediaNotificationManager$$ExternalSyntheticLambda5 mediaNotificationManager$$ExternalSyntheticLambda5 = new MediaNotificationManager$$ExternalSyntheticLambda5(mediaNotificationManager, i, mediaSession);
        // postOrRun runs the step at once when already on the session's application thread and
        // posts it otherwise. The completer is handed over with it rather than completed here.
        Util.postOrRun(mediaSession.impl.applicationHandler, new MediaNotificationManager$$ExternalSyntheticLambda6(mediaNotificationManager, mediaSession, mediaButtonPreferences, mediaNotificationManager$$ExternalSyntheticLambda5, z, completer, (byte) 0));
        // The returned string only labels the future for CallbackToFutureAdapter's debugging
        // output; completion is signalled through the completer.
        return "notificationUpdated";
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int i) throws RemoteException {
        MediaControllerImplBase mediaControllerImplBase = (MediaControllerImplBase) this.f$0;
        iMediaSession.setAudioAttributes(mediaControllerImplBase.controllerStub, i, ((AudioAttributes) this.f$1).toBundle(), this.f$2);
    }
}
