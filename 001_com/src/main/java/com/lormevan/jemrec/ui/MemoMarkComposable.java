/*
 * Re-issues a MemoMark call with the mark, colours, modifier, size and defaults mask captured at
 * construction. Each invoke takes the stored changed flags, sets bit 0 and passes them through
 * updateChangedFlags. The incoming changed argument is read but not used.
 */
package com.lormevan.jemrec.ui;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.Modifier;

import com.lormevan.jemrec.ui.theme.MemoColors;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class MemoMarkComposable implements Function2 {
    /**
     * Narrowed from int to short on construction, so only the low 16 bits of the caller's flags
     * are kept.
     */
    public final short changed;
    public final byte defaults;
    public final HeaderMark mark;
    public final float size;
    public final MemoColors colors;
    public final Modifier modifier;

    public MemoMarkComposable(HeaderMark headerMark, MemoColors memoColors, Modifier modifier, float f, int i, int i2) {
        this.changed = (short) i;
        this.mark = headerMark;
        this.colors = memoColors;
        this.modifier = modifier;
        this.size = f;
        this.defaults = (byte) i2;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        GapComposer composer = (GapComposer) composerObject;
        ((Number) changedObject).intValue();
        int i = Updater.updateChangedFlags(this.changed | 1);
        HapticsKt.MemoMark(this.mark, this.colors, this.modifier, this.size, composer, i, this.defaults);
        return Unit.INSTANCE;
    }
}
