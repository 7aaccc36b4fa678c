package com.lormevan.jemrec.shell;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.AudioRecordingConfiguration;
import android.os.Handler;

import com.ixdelin.scrcpy.FakeContext;
import com.ixdelin.scrcpy.util.Ln;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Messenger calls: a watched app playing call voice while the audio is in communication mode. */
final class Voip {
    private Voip() {}

    interface Listener {
        void onVoipCallStart(String pkg);

        void onVoipCallEnd();
    }

    private static volatile Set<String> apps = Collections.emptySet();
    private static volatile boolean registered;
    private static volatile String followed;
    /** Counts the stretches of communication mode, to which a look at a call not taken belongs. */
    private static long stretch;
    private static boolean inStretch;
    private static AudioManager audio;
    private static Listener listener;

    /** The apps in a list joined by spaces or commas. */
    static Set<String> parse(String list) {
        Set<String> parsed = new LinkedHashSet<>();
        if (list != null) {
            for (String app : list.split("[\\s,]+")) if (!app.isEmpty()) parsed.add(app);
        }
        return parsed;
    }

    /** Watches the given apps; the playback callback is registered once, on the handler. */
    static synchronized void configure(Set<String> watched, Handler handler, AudioManager manager, Listener told) {
        apps = Collections.unmodifiableSet(new LinkedHashSet<>(watched));
        audio = manager;
        listener = told;
        if (!registered) {
            try {
                manager.registerAudioPlaybackCallback(new AudioManager.AudioPlaybackCallback() {
                    @Override
                    public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> configs) {
                        look(configs);
                    }
                }, handler);
                registered = true;
            } catch (Throwable t) {
                Ln.w("voip: could not watch playback: " + t);
            }
        }
        Ln.i("voip: watching " + apps + (armed() ? "" : " (not armed)"));
    }

    static Set<String> apps() {
        return apps;
    }

    /** Whether calls in the apps are being watched. */
    static boolean armed() {
        return registered && !apps.isEmpty();
    }

    /** The app whose call is being followed, or null. */
    static String followedApp() {
        return followed;
    }

    private static synchronized void look(List<AudioPlaybackConfiguration> configs) {
        String inCall = null;
        boolean communication = audio.getMode() == AudioManager.MODE_IN_COMMUNICATION;
        if (communication && !inStretch) stretch++;
        inStretch = communication;
        if (communication) {
            for (AudioPlaybackConfiguration c : configs) {
                String app = watchedApp(uidOf(c));
                if (app != null && c.getAudioAttributes().getUsage() == AudioAttributes.USAGE_VOICE_COMMUNICATION) inCall = app;
            }
        }
        if (inCall != null && followed == null) {
            followed = inCall;
            Reports.dropNotTaken(stretch);
            listener.onVoipCallStart(inCall);
        } else if (inCall == null && followed != null) {
            followed = null;
            listener.onVoipCallEnd();
        } else if (communication && inCall == null && !apps.isEmpty()) {
            // A call in communication mode that no watched app's call voice explains.
            Reports.lookNotTaken(audio, uid -> watchedApp(uid) != null, stretch);
        }
    }

    private static String watchedApp(Integer uid) {
        if (uid == null) return null;
        String[] names = FakeContext.get().getPackageManager().getPackagesForUid(uid);
        if (names == null) return null;
        return Arrays.stream(names).filter(apps::contains).findFirst().orElse(null);
    }

    /** Whether any app plays call voice or records for a call. */
    static boolean someoneInCall(AudioManager manager) {
        for (AudioPlaybackConfiguration c : manager.getActivePlaybackConfigurations()) {
            if (c.getAudioAttributes().getUsage() == AudioAttributes.USAGE_VOICE_COMMUNICATION) return true;
        }
        for (AudioRecordingConfiguration c : manager.getActiveRecordingConfigurations()) {
            if (c.getClientAudioSource() == Checks.SOURCE_VOICE_COMMUNICATION) return true;
        }
        return false;
    }

    static Integer uidOf(AudioPlaybackConfiguration c) {
        return hiddenInt(c, "getClientUid");
    }

    static Integer uidOf(AudioRecordingConfiguration c) {
        return hiddenInt(c, "getClientUid");
    }

    /** Whether the player is playing. */
    static boolean started(AudioPlaybackConfiguration c) {
        Integer state = hiddenInt(c, "getPlayerState");
        return state != null && state == AudioPlaybackConfiguration.PLAYER_STATE_STARTED;
    }

    private static Integer hiddenInt(Object of, String getter) {
        try {
            return (Integer) of.getClass().getMethod(getter).invoke(of);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Restarting holds the capture policy before a failed capture stops, and releases it when the
     *  capture is made anew or the restart gives up. This daemon sets no capture policy of its own,
     *  so there is none to hold: both do nothing. */
    static void holdPolicy() {
    }

    static void releaseHold() {
    }
}
