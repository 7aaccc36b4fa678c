/*
 * A shared function reference that builds the detail line for a RecordingQuality from its bit rate
 * and size per hour, then adds extra words for some qualities.
 */
package com.lormevan.jemrec.ui;

import com.lormevan.jemrec.recordings.RecordingQuality;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class SettingsScreenKt$SettingsScreen$14$1 extends FunctionReferenceImpl implements Function1 {
    public static final SettingsScreenKt$SettingsScreen$14$1 INSTANCE = new SettingsScreenKt$SettingsScreen$14$1(1,
            HapticsKt.class, "qualityDetail",
            "qualityDetail(Lcom/lormevan/jemrec/recordings/RecordingQuality;)Ljava/lang/String;", 1);

    public SettingsScreenKt$SettingsScreen$14$1(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object invoke(Object o) {
        RecordingQuality recordingQuality = (RecordingQuality) o;
        // Both numbers are cut down, not rounded. For example, a bit rate of 128000 with 57.9 MB
        // per hour gives "128 kbps, about 57 MB an hour".
        String str = (recordingQuality.getBitRate() / 1000) + " kbps, about " + ((int) recordingQuality.getMbPerHour()) + " MB an hour";
        // Ordinal 0 adds a warning and ordinal 3 adds a note about older recordings. Every other
        // ordinal just ends with a period.
        switch (recordingQuality.ordinal()) {
            case 0: return str + ". The two sides of a call may blend into one.";
            case 3: return str + ", as every recording was before JemRec 1.2.";
            default: return str + ".";
        }
    }
}
