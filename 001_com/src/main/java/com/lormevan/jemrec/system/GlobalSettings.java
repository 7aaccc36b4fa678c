package com.lormevan.jemrec.system;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.Set;

import kotlin.collections.ArraysKt;

/**
 Reads the system's global settings through the content resolver. */
public abstract class GlobalSettings {

    /**
     Keys that SDK 37 and later may hide from apps, so that a 0 read there
     is not proof that the switch is off. */
    public static final Set HIDEABLE =
            ArraysKt.toSet(new String[]{ "adb_enabled", "development_settings_enabled" });


    /**
     Whether the switch reads ON; UNKNOWN counts as not on. */
    public static boolean isOn(Context context, String key) {
        return read(context, key) == Reading.ON;
    }


    /**
     1 is ON. Anything else is OFF, except on SDK 37 and later for a key in
     [HIDEABLE], which reads UNKNOWN. */
    public static Reading read(Context context, String key) {
        // A missing key reads as the default 0, so it ends as OFF or UNKNOWN and never ON.
        int stored = Settings.Global.getInt(context.getContentResolver(), key, 0);
        int sdk = Build.VERSION.SDK_INT;

        // ON is checked before the SDK test, so a hideable key that reads 1 still counts as ON on
        // SDK 37 and later.
        if (stored == 1) return Reading.ON;

        if (sdk >= 37 && HIDEABLE.contains(key)) return Reading.UNKNOWN;

        return Reading.OFF;
    }


    /**
     How many times the device has booted, or -1 if the system does not say. */
    public static int bootCount(Context context) {
        // -1 is the default for an absent key and is never a real count.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }

/**
 What a global switch read as. UNKNOWN is for a switch the system may hide
 from apps, where a 0 does not mean off. */
public enum Reading { ON, OFF, UNKNOWN }
}
