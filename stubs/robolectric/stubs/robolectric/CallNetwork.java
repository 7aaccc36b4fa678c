package stubs.robolectric;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * A stand-in for the phone's telecom and network, which Robolectric's telecom shadow leaves out:
 * accepting the ringing call soon takes it off hook with its audio in call mode, and ending a call
 * (ours, or the caller hanging up) gives the phone back to idle. Every call here is a phone call,
 * so a call in telecom is a managed one. Register with
 * {@code @Config(shadows = CallNetwork.class)}.
 */
@Implements(TelecomManager.class)
public class CallNetwork extends ShadowTelecomManager {

    private static TelephonyManager phone() {
        return RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
    }

    private static void callState(int state, int audioMode, boolean inCall) {
        TelecomManager telecom = RuntimeEnvironment.getApplication().getSystemService(TelecomManager.class);
        ((ShadowTelecomManager) Shadow.extract(telecom)).setIsInCall(inCall);
        RuntimeEnvironment.getApplication().getSystemService(AudioManager.class).setMode(audioMode);
        ((ShadowTelephonyManager) Shadow.extract(phone())).setCallState(state);
    }

    /** A call comes in and rings. */
    public static void ring() {
        callState(TelephonyManager.CALL_STATE_RINGING, AudioManager.MODE_RINGTONE, false);
    }

    /** The other end hangs up, or the network ends the call: false when no call was there. */
    public static boolean hangUp() {
        if (phone().getCallState() == TelephonyManager.CALL_STATE_IDLE) return false;
        callState(TelephonyManager.CALL_STATE_IDLE, AudioManager.MODE_NORMAL, false);
        return true;
    }

    /** As on a phone, the call is taken up a moment after it is asked, not within the asking. */
    @Implementation
    protected void acceptRingingCall() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (phone().getCallState() != TelephonyManager.CALL_STATE_RINGING) return;
            callState(TelephonyManager.CALL_STATE_OFFHOOK, AudioManager.MODE_IN_CALL, true);
        });
    }

    @Override
    @Implementation
    public boolean endCall() {
        return hangUp();
    }

    @Implementation
    protected boolean isInManagedCall() {
        return isInCall();
    }
}
