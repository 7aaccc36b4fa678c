/*
 * Re-issues a call to one of two title composables, MemoTitle_3IgeMak for tag 0 and
 * MultiWord_3IgeMak for any other tag. It passes the stored title, colour, highlight flag, changed
 * flags and defaults mask. The stored flags go through updateChangedFlags with bit 0 set on each
 * call.
 */
package com.lormevan.jemrec.ui;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class MemoHeaderTitleSlot implements Function2 {
    // Selects which lambda body invoke runs.
    public final byte classId;
    public final boolean highlighted;
    /**
     * Narrowed from int to short, and the defaults to byte, so only the low 16 and 8 bits of the
     * caller's values are kept.
     */
    public final short changed;
    public final byte defaults;
    public final long color;
    public final String title;

    public MemoHeaderTitleSlot(String title, long color, boolean highlighted, int changed, int defaults, byte b) {
        this.classId = b;
        this.title = title;
        this.color = color;
        this.highlighted = highlighted;
        this.changed = (short) changed;
        this.defaults = (byte) defaults;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        byte b = this.classId;
        byte defaults = this.defaults;
        Unit unit = Unit.INSTANCE;
        long color = this.color;
        boolean highlighted = this.highlighted;
        short s = this.changed;
        String title = this.title;
        switch (b) {
            case 0:
                GapComposer composer = (GapComposer) composerObject;
                ((Number) changedObject).intValue();
                // ORing 1 into the stored flags sets bit 0, the bit that forces the called
                // composable to run its body.
                HapticsKt.MemoTitle_3IgeMak(Updater.updateChangedFlags(s | 1), defaults, color, composer, title, highlighted);
                return unit;
            default:
                GapComposer composer2 = (GapComposer) composerObject;
                ((Number) changedObject).intValue();
                AvatarsKt.MultiWord_3IgeMak(Updater.updateChangedFlags(s | 1), defaults, color, composer2, title, highlighted);
                return unit;
        }
    }
}
