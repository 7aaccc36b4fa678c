/*
 * Holds colours, content and a modifier, and on invoke calls one of two composables selected by a
 * byte tag: the memo marks row (tag 0) or a context-menu column builder (tag 1). Each call is made
 * with changed flags of 1 and the stored defaults mask.
 */
package com.lormevan.jemrec.ui;

import androidx.compose.foundation.contextmenu.ContextMenuColors;
import androidx.compose.foundation.contextmenu.ContextMenuUiKt;
import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.Modifier;

import com.lormevan.jemrec.ui.theme.MemoColors;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class MemoHeaderMarksComposable implements Function2 {
    // Selects which lambda body invoke runs.
    public final byte classId;
    /**
     * The defaults mask is narrowed to a byte, so only its low eight bits are passed on.
     */
    public final byte defaults;
    public final Object colors;
    public final Object content;
    public final Modifier modifier;

    /**
     * Tag 1 stores the menu colours in colors and the builder function in content. The int i is
     * not stored.
     */
    public MemoHeaderMarksComposable(Modifier modifier, ContextMenuColors contextMenuColors, Function1 function1, int i, int i2) {
        this.classId = 1;
        this.modifier = modifier;
        this.colors = contextMenuColors;
        this.content = function1;
        this.defaults = (byte) i2;
    }

    /**
     * Tag 0 stores the memo colours in colors and the marks in content. The int i is not stored.
     */
    public MemoHeaderMarksComposable(MemoColors memoColors, Marks marks, Modifier modifier, int i, int i2) {
        this.classId = 0;
        this.colors = memoColors;
        this.content = marks;
        this.modifier = modifier;
        this.defaults = (byte) i2;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        byte b = this.classId;
        Object content = this.content;
        Object colors = this.colors;
        Unit unit = Unit.INSTANCE;
        switch (b) {
            case 0:
                GapComposer composer = (GapComposer) composerObject;
                ((Number) changedObject).intValue();
                // For tag 0 the defaults mask is the last argument of MemoMarks.
                HapticsKt.MemoMarks((MemoColors) colors, (Marks) content, this.modifier, composer, Updater.updateChangedFlags(1), this.defaults);
                return unit;
            default:
                GapComposer composer2 = (GapComposer) composerObject;
                ((Number) changedObject).intValue();
                // The same two slots are cast to the context-menu types; the modifier now comes
                // first.
                ContextMenuUiKt.ContextMenuColumnBuilder(this.modifier, (ContextMenuColors) colors, (Function1) content, composer2, Updater.updateChangedFlags(1), this.defaults);
                return unit;
        }
    }
}
