/*
 * A shared function reference that turns a RecordingQuality into its label by passing it to
 * SettingsLabelsKt.qualityLabel.
 */
package com.lormevan.jemrec.ui;

import com.lormevan.jemrec.recordings.RecordingQuality;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class SettingsScreenKt$SettingsScreen$12$1 extends FunctionReferenceImpl implements Function1 {
    /**
     * INSTANCE is the one object used everywhere. The reference holds no state, and arity 1
     * matches the single argument that invoke takes.
     */
    public static final SettingsScreenKt$SettingsScreen$12$1 INSTANCE = new SettingsScreenKt$SettingsScreen$12$1(1,
            HapticsKt.class, "qualityLabel",
            "qualityLabel(Lcom/lormevan/jemrec/recordings/RecordingQuality;)Ljava/lang/String;", 1);

    public SettingsScreenKt$SettingsScreen$12$1(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object invoke(Object o) {
        // An argument that is not a RecordingQuality throws a ClassCastException here.
        RecordingQuality recordingQuality = (RecordingQuality) o;
        return SettingsLabelsKt.qualityLabel(recordingQuality);
    }
}
