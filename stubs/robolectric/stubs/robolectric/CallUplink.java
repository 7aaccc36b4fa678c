package stubs.robolectric;

import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPort;
import android.media.AudioTrack;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

/**
 * A stand-in for the phone's call audio output, which Robolectric's audio shadows leave out: the
 * telephony output device (the call's uplink), a track aimed at an output device, and the hidden
 * call uplink injection track. The daemon's greeting plays through these. Register the shadows
 * with {@code @Config(shadows = {CallUplink.Track.class, CallUplink.Manager.class})}; {@link #install}
 * gives the phone its telephony output.
 */
public final class CallUplink {
    private CallUplink() {}

    /** Adds the telephony output (a sink, as on a phone) to the phone's output devices. */
    public static AudioDeviceInfo install(AudioManager audio) {
        AudioDeviceInfo uplink = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_TELEPHONY).build();
        ReflectionHelpers.setField(ReflectionHelpers.getField(uplink, "mPort"), "mRole", AudioPort.ROLE_SINK);
        ((ShadowAudioManager) Shadow.extract(audio)).addOutputDevice(uplink, false);
        return uplink;
    }

    private static boolean hasTelephonyOutput() {
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (device.getType() == AudioDeviceInfo.TYPE_TELEPHONY) return true;
        }
        return false;
    }

    /** A track may be aimed at any output device the phone has, or back at the default (0). */
    @Implements(AudioTrack.class)
    public static class Track extends ShadowAudioTrack {
        @Implementation
        protected boolean native_setOutputDevice(int deviceId) {
            if (deviceId == 0) return true;
            AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
            for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (device.getId() == deviceId) return true;
            }
            return false;
        }
    }

    /** Call audio can be injected where the phone has a telephony output; the injection track then
     *  plays as Robolectric's tracks play. */
    @Implements(AudioManager.class)
    public static class Manager extends ShadowAudioManager {
        @Implementation
        protected boolean isPstnCallAudioInterceptable() {
            return hasTelephonyOutput();
        }

        @Implementation
        protected AudioTrack getCallUplinkInjectionAudioTrack(AudioFormat format) {
            if (!hasTelephonyOutput()) throw new UnsupportedOperationException("PSTN Call audio capture is not supported");
            return new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).build())
                    .setAudioFormat(format)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
        }
    }
}
