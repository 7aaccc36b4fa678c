package stubs.robolectric;

import android.telephony.CallForwardingInfo;
import android.telephony.TelephonyManager;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * A stand-in for the carrier's call forwarding, which Robolectric's telephony shadow leaves out
 * (there the carrier never answers): it keeps the forwarding of unanswered calls (no reply) that
 * was set, and answers reads and changes at once. Other forwarding reasons are off. Register with
 * {@code @Config(shadows = Carrier.class)}.
 */
@Implements(TelephonyManager.class)
public class Carrier extends ShadowTelephonyManager {
    private static volatile CallForwardingInfo noReply = off();

    private static CallForwardingInfo off() {
        return new CallForwardingInfo(false, CallForwardingInfo.REASON_NO_REPLY, null, 0);
    }

    /** The carrier's voicemail takes unanswered calls after that many seconds; 0 turns it off. */
    public static void forwardUnanswered(String number, int seconds) {
        noReply = seconds > 0 ? new CallForwardingInfo(true, CallForwardingInfo.REASON_NO_REPLY, number, seconds) : off();
    }

    @Implementation
    protected void getCallForwarding(int reason, Executor executor, TelephonyManager.CallForwardingInfoCallback callback) {
        CallForwardingInfo info = reason == CallForwardingInfo.REASON_NO_REPLY ? noReply : new CallForwardingInfo(false, reason, null, 0);
        executor.execute(() -> callback.onCallForwardingInfoAvailable(info));
    }

    @Implementation
    protected void setCallForwarding(CallForwardingInfo info, Executor executor, Consumer<Integer> resultListener) {
        if (info.getReason() != CallForwardingInfo.REASON_NO_REPLY) {
            executor.execute(() -> resultListener.accept(TelephonyManager.CallForwardingInfoCallback.RESULT_ERROR_NOT_SUPPORTED));
            return;
        }
        noReply = info;
        executor.execute(() -> resultListener.accept(TelephonyManager.CallForwardingInfoCallback.RESULT_SUCCESS));
    }
}
