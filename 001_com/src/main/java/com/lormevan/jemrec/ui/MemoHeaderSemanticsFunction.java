/*
 * A semantics block tied to one header mark; a byte tag chooses what it writes. Tag 0 sets a
 * spoken content description based on the mark's setting. Any other tag sets a test tag built from
 * the mark's label and whether it is lit.
 */
package com.lormevan.jemrec.ui;

import androidx.compose.ui.semantics.SemanticsPropertiesKt;
import androidx.compose.ui.semantics.SemanticsPropertyReceiver;
import androidx.media3.session.MediaSessionStub$$ExternalSyntheticLambda8;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class MemoHeaderSemanticsFunction implements Function1 {
    // Selects which lambda body invoke runs.
    public final byte classId;
    public final HeaderMark mark;

    public MemoHeaderSemanticsFunction(HeaderMark headerMark, byte b) {
        this.classId = b;
        this.mark = headerMark;
    }

    @Override
    public final Object invoke(Object receiverObject) {
        String str;
        int i = this.classId;
        Unit unit = Unit.INSTANCE;
        HeaderMark mark = this.mark;
        switch (i) {
            case 0:
                SemanticsPropertyReceiver semantics = (SemanticsPropertyReceiver) receiverObject;
                semantics.getClass();
                // The description is chosen by the setting's ordinal. Ordinal 0 gets an empty
                // string. Ordinals 1 and 2 get fixed phrases. Ordinal 3 appends the day count in
                // words, via AvatarsKt.ageWords, to "Auto-delete after ".
                switch (mark.setting.ordinal()) {
                    case 0:
                        str = "";
                        break;
                    case 1:
                        str = "Answering machine on";
                        break;
                    case 2:
                        str = "Messenger calls on";
                        break;
                    case 3:
                        str = "Auto-delete after ".concat(AvatarsKt.ageWords(mark.days));
                        break;
                    default:
                        // Any other ordinal calls this helper and returns null before a
                        // description is set.
                        MediaSessionStub$$ExternalSyntheticLambda8.m$1();
                        return null;
                }
                SemanticsPropertiesKt.setContentDescription(semantics, str);
                return unit;
            default:
                SemanticsPropertyReceiver clearAndSetSemantics = (SemanticsPropertyReceiver) receiverObject;
                clearAndSetSemantics.getClass();
                // For example, a mark with label "x" that is lit gets the test tag "mark-x-lit";
                // the same mark unlit gets "mark-x-dark".
                SemanticsPropertiesKt.setTestTag(clearAndSetSemantics, "mark-" + mark.label + "-" + (mark.lit ? "lit" : "dark"));
                return unit;
        }
    }
}
