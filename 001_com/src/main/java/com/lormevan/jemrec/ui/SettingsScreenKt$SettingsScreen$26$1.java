/*
 * A shared function reference that describes each PlayThrough choice with a fixed sentence about
 * how the earpiece and loudspeaker are chosen.
 */
package com.lormevan.jemrec.ui;

import com.lormevan.jemrec.playback.PlayThrough;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class SettingsScreenKt$SettingsScreen$26$1 extends FunctionReferenceImpl implements Function1 {
    public static final SettingsScreenKt$SettingsScreen$26$1 INSTANCE = new SettingsScreenKt$SettingsScreen$26$1(1,
            HapticsKt.class, "playThroughDetail",
            "playThroughDetail(Lcom/lormevan/jemrec/playback/PlayThrough;)Ljava/lang/String;", 1);

    public SettingsScreenKt$SettingsScreen$26$1(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object invoke(Object o) {
        PlayThrough playThrough = (PlayThrough) o;
        // Ordinals 0, 1 and 2 each have their own sentence, and no text is built at run time. Any
        // other ordinal throws NoWhenBranchMatchedException rather than returning a default.
        switch (playThrough.ordinal()) {
            case 0: return "Holding the phone to your ear changes nothing";
            case 1: return "Hold the phone to your ear for the earpiece, lower it for the loudspeaker";
            case 2: return "Never moves to the loudspeaker by itself";
            default: throw new NoWhenBranchMatchedException();
        }
    }
}
