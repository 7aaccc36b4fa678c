/*
 * Re-invokes one of two composables with the arguments captured at construction, so Compose can
 * rerun that call on its own. Kind 0 calls ReportsKt.NoticeCard, and kind 1 calls the filled tonal
 * button with a shape, colors, elevation, padding and content. Both constructors share the Object
 * and Function fields, and invoke casts them back by kind. The composer comes from the caller,
 * while the captured changed value is reused with bit 0 set.
 */
package com.lormevan.jemrec.ui;

import androidx.compose.foundation.layout.PaddingValuesImpl;
import androidx.compose.material3.ButtonColors;
import androidx.compose.material3.ButtonElevation;
import androidx.compose.material3.CardKt;
import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Shape;

import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class NoticeCardWrapper implements Function2 {
    public final byte kind;
    public final Object primary;
    public final Object secondary;
    public final Object tertiary;
    public final Function0 onClick;
    public final Function action;
    public final Modifier modifier;
    public final Object extra;
    public final boolean enabled;
    public final int changed;
    /**
     * Stored as a short, so only the low 16 bits of the constructor's defaultMask are kept; it is
     * widened back to int when passed on.
     */
    public final short defaultMask;

    /**
     * Kind 0 puts the title, text and detail strings into primary, secondary and tertiary. dismiss
     * becomes onClick, and onKeep goes into action.
     */
    public NoticeCardWrapper(String title, String text, String detail, Function0 dismiss, Function0 onKeep, Modifier modifier, String keepLabel, boolean enabled, int changed, int defaultMask) {
        this.kind = 0;
        this.primary = title;
        this.secondary = text;
        this.tertiary = detail;
        this.onClick = dismiss;
        this.action = onKeep;
        this.modifier = modifier;
        this.extra = keepLabel;
        this.enabled = enabled;
        this.changed = changed;
        this.defaultMask = (short) defaultMask;
    }

    /**
     * Kind 1 puts the shape, colors, elevation and padding into the generic slots, and the content
     * lambda goes into action.
     */
    public NoticeCardWrapper(Function0 onClick, Modifier modifier, boolean enabled, Shape shape, ButtonColors buttonColors, ButtonElevation buttonElevation, PaddingValuesImpl paddingValuesImpl, Function3 content, int changed, int defaultMask) {
        this.kind = 1;
        this.onClick = onClick;
        this.modifier = modifier;
        this.enabled = enabled;
        this.primary = shape;
        this.secondary = buttonColors;
        this.tertiary = buttonElevation;
        this.extra = paddingValuesImpl;
        this.action = content;
        this.changed = changed;
        this.defaultMask = (short) defaultMask;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        switch (this.kind) {
            case 0:
                String title = (String) this.primary;
                String text = (String) this.secondary;
                String detail = (String) this.tertiary;
                Function0 onKeep = (Function0) this.action;
                String keepLabel = (String) this.extra;
                GapComposer composer = (GapComposer) composerArg;
                // Bit 0 forces the callee to run rather than skip, and the captured flags pass
                // through updateChangedFlags before use.
                int updateChangedFlags = Updater.updateChangedFlags(this.changed | 1);
                ReportsKt.NoticeCard(title, text, detail, this.onClick, onKeep, this.modifier, keepLabel, this.enabled, composer, updateChangedFlags, this.defaultMask);
                return Unit.INSTANCE;
            // The default branch covers kind 1, the only other value the constructors set.
            default:
                Shape shape = (Shape) this.primary;
                ButtonColors buttonColors = (ButtonColors) this.secondary;
                ButtonElevation buttonElevation = (ButtonElevation) this.tertiary;
                PaddingValuesImpl paddingValuesImpl = (PaddingValuesImpl) this.extra;
                Function3 content = (Function3) this.action;
                GapComposer composer2 = (GapComposer) composerArg;
                int updateChangedFlags2 = Updater.updateChangedFlags(this.changed | 1);
                CardKt.FilledTonalButton(this.onClick, this.modifier, this.enabled, shape, buttonColors, buttonElevation, paddingValuesImpl, content, composer2, updateChangedFlags2, this.defaultMask);
                return Unit.INSTANCE;
        }
    }
}
