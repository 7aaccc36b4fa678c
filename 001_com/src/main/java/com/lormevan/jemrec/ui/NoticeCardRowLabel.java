/*
 * Composable lambda that shows a single label string, with kind chosen by the caller. Kind 1
 * renders the label through SettingsListKt.ButtonLabel, while 0 and every other value render it as
 * a plain Text with default styling. Each branch skips when the changed flags permit.
 */
package com.lormevan.jemrec.ui;

import androidx.compose.material3.TextKt;
import androidx.compose.runtime.GapComposer;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public final class NoticeCardRowLabel implements Function3 {
    public final byte kind;
    public final String label;

    public NoticeCardRowLabel(String label, byte kind) {
        this.kind = kind;
        this.label = label;
    }

    @Override // kotlin.jvm.functions.Function3
    public final Object invoke(Object receiver, Object composerArg, Object changedArg) {
        boolean active;
        boolean visible = false;
        switch (this.kind) {
            case 0:
                GapComposer composer = (GapComposer) composerArg;
                int intValue = ((Number) changedArg).intValue();
                if ((intValue & 17) != 16) {
                    active = true;
                } else {
                    active = false;
                }
                // active is true unless the masked flags equal 16. For example, changed 16 gives
                // false and may skip, while changed 0 gives true.
                if (composer.shouldExecute(intValue & 1, active)) {
                    TextKt.Text_Nvy7gAk(this.label, null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 262142);
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 1:
                GapComposer composer2 = (GapComposer) composerArg;
                int intValue2 = ((Number) changedArg).intValue();
                if ((intValue2 & 17) != 16) {
                    visible = true;
                }
                if (composer2.shouldExecute(intValue2 & 1, visible)) {
                    // Returns right after emitting, so the skip below runs only when shouldExecute
                    // is false.
                    SettingsListKt.ButtonLabel(this.label, composer2, 0);
                    return Unit.INSTANCE;
                }
                composer2.skipToGroupEnd();
                return Unit.INSTANCE;
            // Any kind other than 0 and 1 lands here and behaves exactly like case 0.
            default:
                GapComposer composer3 = (GapComposer) composerArg;
                int intValue3 = ((Number) changedArg).intValue();
                if ((intValue3 & 17) != 16) {
                    active = true;
                } else {
                    active = false;
                }
                if (composer3.shouldExecute(intValue3 & 1, active)) {
                    TextKt.Text_Nvy7gAk(this.label, null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer3, 0, 0, 262142);
                } else {
                    composer3.skipToGroupEnd();
                }
                return Unit.INSTANCE;
        }
    }
}
