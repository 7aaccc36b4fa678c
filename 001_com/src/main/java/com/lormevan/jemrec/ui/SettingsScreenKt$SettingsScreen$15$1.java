/*
 * A shared function reference that turns an age setting into words: "Never" for zero, and
 * HeaderFactsKt.ageWords for any other value.
 */
package com.lormevan.jemrec.ui;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class SettingsScreenKt$SettingsScreen$15$1 extends FunctionReferenceImpl implements Function1 {
    public static final SettingsScreenKt$SettingsScreen$15$1 INSTANCE = new SettingsScreenKt$SettingsScreen$15$1(1,
            HapticsKt.class, "ageChoice", "ageChoice(I)Ljava/lang/String;", 1);

    public SettingsScreenKt$SettingsScreen$15$1(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object invoke(Object o) {
        // Only an exact zero maps to "Never". Any other int, negative ones included, goes to
        // ageWords.
        int i = ((Number) o).intValue();
        return i == 0 ? "Never" : HeaderFactsKt.ageWords(i);
    }
}
