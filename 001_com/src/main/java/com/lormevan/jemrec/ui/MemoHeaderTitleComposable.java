/*
 * Draws a title string in a given colour. Tags 0 and 1 use MemoTitle_3IgeMak, and tags 2 and 3 use
 * MultiWord_3IgeMak. The two tags for each helper differ only in the first two integer arguments.
 * Each case draws only when shouldExecute lets it, and otherwise skips to the end of its group.
 * The highlight flag is always false here.
 */
package com.lormevan.jemrec.ui;

import androidx.compose.runtime.GapComposer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class MemoHeaderTitleComposable implements Function2 {
    // Selects which lambda body invoke runs.
    public final byte classId;
    public final long color;
    public final String title;

    public MemoHeaderTitleComposable(byte b, long color, String title) {
        this.classId = b;
        this.title = title;
        this.color = color;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        byte b = this.classId;
        long color = this.color;
        // The title is widened to Object here and cast back to String at each call.
        Object title = this.title;
        Unit unit = Unit.INSTANCE;
        switch (b) {
            case 0:
                GapComposer composer = (GapComposer) composerObject;
                int intValue = ((Number) changedObject).intValue();
                // Bit 0 of the flags forces the call. The low two bits equal to 2 mean nothing
                // changed, so the composer may skip. For example, flags 2 give (0, false).
                if (composer.shouldExecute(intValue & 1, (intValue & 3) != 2)) {
                    // Tags 0 and 2 pass 384 and 0 as the first two arguments; tags 1 and 3 pass 0
                    // and 4. These are the only differences between the paired cases.
                    HapticsKt.MemoTitle_3IgeMak(384, 0, color, composer, (String) title, false);
                } else {
                    composer.skipToGroupEnd();
                }
                return unit;
            case 1:
                GapComposer composer2 = (GapComposer) composerObject;
                int intValue2 = ((Number) changedObject).intValue();
                if (composer2.shouldExecute(intValue2 & 1, (intValue2 & 3) != 2)) {
                    HapticsKt.MemoTitle_3IgeMak(0, 4, color, composer2, (String) title, false);
                } else {
                    composer2.skipToGroupEnd();
                }
                return unit;
            case 2:
                GapComposer composer3 = (GapComposer) composerObject;
                int intValue3 = ((Number) changedObject).intValue();
                if (composer3.shouldExecute(intValue3 & 1, (intValue3 & 3) != 2)) {
                    AvatarsKt.MultiWord_3IgeMak(384, 0, color, composer3, (String) title, false);
                } else {
                    composer3.skipToGroupEnd();
                }
                return unit;
            default:
                GapComposer composer4 = (GapComposer) composerObject;
                int intValue4 = ((Number) changedObject).intValue();
                if (composer4.shouldExecute(intValue4 & 1, (intValue4 & 3) != 2)) {
                    AvatarsKt.MultiWord_3IgeMak(0, 4, color, composer4, (String) title, false);
                } else {
                    composer4.skipToGroupEnd();
                }
                return unit;
        }
    }
}
