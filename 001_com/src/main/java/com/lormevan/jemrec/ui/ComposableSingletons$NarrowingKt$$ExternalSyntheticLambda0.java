/*
 * Supplies thirty small UI callbacks through one Function3 implementation, where the byte given to
 * the constructor decides which branch invoke runs on every call. Most branches are composable
 * content blocks that receive a RowScope, a GapComposer and an Integer of change flags, and either
 * draw one fixed English label or ask the composer to skip the group. One branch draws a thin
 * full-width bar colored from ContextMenuColors, one shows an empty-list message styled from the
 * current theme, and two are layout measure functions that return a MeasureScope layout result
 * instead of Unit. The id is final, so each instance always runs the same branch.
 */
package com.lormevan.jemrec.ui;

import androidx.compose.foundation.ImageKt;
import androidx.compose.foundation.contextmenu.ContextMenuColors;
import androidx.compose.foundation.contextmenu.ContextMenuSpec;
import androidx.compose.foundation.layout.BoxKt;
import androidx.compose.foundation.layout.OffsetKt;
import androidx.compose.foundation.layout.RowScope;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.foundation.lazy.LazyItemScopeImpl;
import androidx.compose.material3.ColorScheme;
import androidx.compose.material3.ColorSchemeKt;
import androidx.compose.material3.TextKt;
import androidx.compose.material3.Typography;
import androidx.compose.material3.TypographyKt;
import androidx.compose.runtime.GapComposer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.ColorKt;
import androidx.compose.ui.layout.Measurable;
import androidx.compose.ui.layout.MeasureScope;
import androidx.compose.ui.layout.Placeable;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.style.TextAlign;
import androidx.compose.ui.unit.Constraints;
import androidx.compose.ui.unit.ConstraintsKt;

import kotlin.Unit;
import kotlin.collections.EmptyMap;
import kotlin.jvm.functions.Function3;

public final class ComposableSingletons$NarrowingKt$$ExternalSyntheticLambda0 implements Function3 {
    /**
     * Selects the branch of invoke: values 0 through 28 each have their own case, and any other
     * byte, negative ones included, falls to the default branch that shows "Change".
     */
    public final byte $r8$classId;

    /**
     * Stores the branch id only; no check is made here, so an unexpected id shows up only when
     * invoke takes the default path or one of its casts fails.
     */
    public ComposableSingletons$NarrowingKt$$ExternalSyntheticLambda0(byte b) {
        this.$r8$classId = b;
    }

    /**
     * Casts the three untyped arguments to suit the branch: most expect (RowScope, GapComposer,
     * Integer), case 1 expects ContextMenuColors first, case 20 expects LazyItemScopeImpl first,
     * and cases 2 and 3 expect (MeasureScope, Measurable, Constraints). Arguments of other types
     * make the casts throw ClassCastException. Composable branches return Unit.INSTANCE, while the
     * measure branches return whatever measureScope.layout returns.
     */
    @Override // kotlin.jvm.functions.Function3
    public final Object invoke(Object first, Object second, Object third) {
        // Fetched on every call but read only by cases 2 and 3, which pass it to layout as the
        // empty map of alignment lines.
        EmptyMap map = EmptyMap.INSTANCE;
        switch (this.$r8$classId) {
            case 0:
                RowScope RowAccountActions = (RowScope) first;
                GapComposer composer = (GapComposer) second;
                // The third argument is the change-flag Integer; unboxing it throws
                // NullPointerException if it is null.
                int intValue = ((Integer) third).intValue();
                // The second argument to shouldExecute is false only when the flag bit worth 1 is
                // clear and the bit worth 16 is set. For flags 16, 16 & 17 = 16, so it is false;
                // for flags 17 or 0 it is true. When shouldExecute returns false, no label is
                // emitted and the composer is told to skip to the end of its group instead.
                if (composer.shouldExecute(intValue & 1, (intValue & 17) != 16)) {
                    // The label is a hard-coded English literal, so changing or translating it
                    // means editing this call rather than a resource lookup.
                    TextKt.Text_Nvy7gAk("Show all", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142);
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 1:
                ContextMenuColors dropdownMenuColors = (ContextMenuColors) first;
                GapComposer composer2 = (GapComposer) second;
                int intValue2 = ((Integer) third).intValue();
                // Record whether the colors argument changed since the last composition.
                if ((intValue2 & 6) == 0) {
                    // Within the bits masked by 6, the value 2 records an unchanged colors object
                    // and 4 a changed one. These bits are filled in only when the caller left both
                    // clear. For example, flags 0 become 2 with the same colors object as last
                    // time, or 4 with a different one.
                    intValue2 |= composer2.changed(dropdownMenuColors) ? 4 : 2;
                }
                // Here the mask 19 also covers the colors bits, so the false case needs exactly
                // 18. Flags 16 plus an unchanged colors object give 16 | 2 = 18, and 18 & 19 = 18,
                // so the argument is false. A changed object gives 20 instead, and 20 & 19 = 16,
                // which differs from 18, so the argument is true and the bar is redrawn.
                if (composer2.shouldExecute(intValue2 & 1, (intValue2 & 19) != 18)) {
                    // Draws a rectangle that fills the maximum width, is
                    // ContextMenuSpec.DividerHeight tall, sits inside vertical padding of
                    // ContextMenuSpec.DividerVerticalPadding, and is filled with the colors'
                    // iconColor. Because background comes after padding and height in the modifier
                    // chain, the color covers only the DividerHeight strip and not the padding
                    // around it.
                    BoxKt.Box(ImageKt.background_bw27NRU(SizeKt.height_3ABfNKs(OffsetKt.padding_VpY3zN4$default(Modifier.Companion.$$INSTANCE, 0.0f, ContextMenuSpec.DividerVerticalPadding, 1).then(SizeKt.FillWholeMaxWidth), ContextMenuSpec.DividerHeight), dropdownMenuColors.iconColor, ColorKt.RectangleShape), composer2, 0);
                } else {
                    composer2.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 2:
                MeasureScope measureScope = (MeasureScope) first;
                Measurable measurable = (Measurable) second;
                // Constraints is unwrapped to its packed long so it can be handed to
                // ConstraintsKt.offset_NN6Ew_U.
                long constraintsValue = ((Constraints) third).value;
                // Converts 10 dp to whole pixels at the current density; at density 2.5 this gives
                // 25 px, so doubled below is 50.
                int padding = measureScope.roundToPx_0680j_4(10.0f);
                int doubled = padding << 1;
                // Measures the child with its width bounds grown by doubled pixels. With a maximum
                // width of 400 px and 25 px of padding, the child may be up to 450 px wide.
                Placeable placeable = measurable.measure_BRTryo0(ConstraintsKt.offset_NN6Ew_U(doubled, 0, constraintsValue));
                // Reports a width that is doubled pixels smaller than the child actually measured,
                // so a 450 px child yields a 400 px layout and extends past this layout's bounds.
                // Where the child sits is left to the placement callback, which is built with the
                // same placeable, the same padding and the id 2.
                return measureScope.layout(placeable.width - doubled, placeable.height, map, new SettingsListKt$$ExternalSyntheticLambda10(placeable, padding, (byte) 2));
            case 3:
                MeasureScope measureScope2 = (MeasureScope) first;
                Measurable measurable2 = (Measurable) second;
                long constraintsValue2 = ((Constraints) third).value;
                int padding2 = measureScope2.roundToPx_0680j_4(10.0f);
                int doubled2 = padding2 << 1;
                // Works like case 2 but along the vertical axis: only the height bounds grow by
                // doubled pixels, and the width bounds are passed through unchanged.
                Placeable placeable2 = measurable2.measure_BRTryo0(ConstraintsKt.offset_NN6Ew_U(0, doubled2, constraintsValue2));
                // The reported height is doubled pixels less than the child's measured height. The
                // placement callback gets id 1 here rather than case 2's id 2.
                return measureScope2.layout(placeable2.width, placeable2.height - doubled2, map, new SettingsListKt$$ExternalSyntheticLambda10(placeable2, padding2, (byte) 1));
            case 4:
                RowScope RowAccountActions2 = (RowScope) first;
                GapComposer composer3 = (GapComposer) second;
                int intValue3 = ((Integer) third).intValue();
                if (composer3.shouldExecute(intValue3 & 1, (intValue3 & 17) != 16)) {
                    TextKt.Text_Nvy7gAk("Record", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer3, 6, 0, 262142);
                } else {
                    composer3.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 5:
                RowScope TextButton = (RowScope) first;
                GapComposer composer4 = (GapComposer) second;
                int intValue4 = ((Integer) third).intValue();
                if (composer4.shouldExecute(intValue4 & 1, (intValue4 & 17) != 16)) {
                    TextKt.Text_Nvy7gAk("Not now", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer4, 6, 0, 262142);
                } else {
                    composer4.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 6:
                RowScope TextButton2 = (RowScope) first;
                GapComposer composer5 = (GapComposer) second;
                int intValue5 = ((Integer) third).intValue();
                if (composer5.shouldExecute(intValue5 & 1, (intValue5 & 17) != 16)) {
                    TextKt.Text_Nvy7gAk("No limit", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer5, 6, 0, 262142);
                } else {
                    composer5.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 7:
                RowScope TextButton3 = (RowScope) first;
                GapComposer composer6 = (GapComposer) second;
                int intValue6 = ((Integer) third).intValue();
                if (composer6.shouldExecute(intValue6 & 1, (intValue6 & 17) != 16)) {
                    TextKt.Text_Nvy7gAk("Wait 30 seconds", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer6, 6, 0, 262142);
                } else {
                    composer6.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 8:
                RowScope TextButton4 = (RowScope) first;
                GapComposer composer7 = (GapComposer) second;
                int intValue7 = ((Integer) third).intValue();
                if (composer7.shouldExecute(intValue7 & 1, (intValue7 & 17) != 16)) {
                    // Cases 8, 22 and 27 all show "Cancel", and cases 19, 23 and 28 all show
                    // "Allow". Each id is a separate branch, so editing one of these labels leaves
                    // the others as they are.
                    TextKt.Text_Nvy7gAk("Cancel", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer7, 6, 0, 262142);
                } else {
                    composer7.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 9:
                RowScope TextButton5 = (RowScope) first;
                GapComposer composer8 = (GapComposer) second;
                int intValue8 = ((Integer) third).intValue();
                if (composer8.shouldExecute(intValue8 & 1, (intValue8 & 17) != 16)) {
                    TextKt.Text_Nvy7gAk("Ask the carrier", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer8, 6, 0, 262142);
                } else {
                    composer8.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 10:
                RowScope TextButton6 = (RowScope) first;
                GapComposer composer9 = (GapComposer) second;
                int intValue9 = ((Integer) third).intValue();
                if (composer9.shouldExecute(intValue9 & 1, (intValue9 & 17) != 16)) {
                    TextKt.Text_Nvy7gAk("Close", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer9, 6, 0, 262142);
                } else {
                    composer9.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 11:
                RowScope TextButton7 = (RowScope) first;
                GapComposer composer10 = (GapComposer) second;
                int intValue10 = ((Integer) third).intValue();
                if (composer10.shouldExecute(intValue10 & 1, (intValue10 & 17) != 16)) {
                    TextKt.Text_Nvy7gAk("Answer again", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer10, 6, 0, 262142);
                } else {
                    composer10.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 12:
                RowScope TextButton8 = (RowScope) first;
                GapComposer composer11 = (GapComposer) second;
                int intValue11 = ((Integer) third).intValue();
                if (composer11.shouldExecute(intValue11 & 1, (intValue11 & 17) != 16)) {
                    TextKt.Text_Nvy7gAk("Keep paused", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer11, 6, 0, 262142);
                } else {
                    composer11.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 13:
                RowScope TextButton9 = (RowScope) first;
                GapComposer composer12 = (GapComposer) second;
                int intValue12 = ((Integer) third).intValue();
                if (composer12.shouldExecute(intValue12 & 1, (intValue12 & 17) != 16)) {
                    TextKt.Text_Nvy7gAk("Yes", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer12, 6, 0, 262142);
                } else {
                    composer12.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 14:
                RowScope TextButton10 = (RowScope) first;
                GapComposer composer13 = (GapComposer) second;
                int intValue13 = ((Integer) third).intValue();
                if (composer13.shouldExecute(intValue13 & 1, (intValue13 & 17) != 16)) {
                    TextKt.Text_Nvy7gAk("No", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer13, 6, 0, 262142);
                } else {
                    composer13.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 15:
                RowScope ElevatedButton = (RowScope) first;
                GapComposer composer14 = (GapComposer) second;
                int intValue14 = ((Integer) third).intValue();
                if (composer14.shouldExecute(intValue14 & 1, (intValue14 & 17) != 16)) {
                    // Cases 15 and 16 route their label through SettingsListKt.ButtonLabel instead
                    // of calling Text directly. Any styling ButtonLabel applies reaches these two
                    // labels, but not plain Text labels such as case 21's "Delete".
                    SettingsListKt.ButtonLabel("Stop", composer14, 6);
                } else {
                    composer14.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 16:
                RowScope ElevatedButton2 = (RowScope) first;
                GapComposer composer15 = (GapComposer) second;
                int intValue15 = ((Integer) third).intValue();
                if (composer15.shouldExecute(intValue15 & 1, (intValue15 & 17) != 16)) {
                    SettingsListKt.ButtonLabel("Delete", composer15, 6);
                } else {
                    composer15.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 17:
                RowScope SegmentedButton = (RowScope) first;
                GapComposer composer16 = (GapComposer) second;
                int intValue16 = ((Integer) third).intValue();
                if (composer16.shouldExecute(intValue16 & 1, (intValue16 & 17) != 16)) {
                    TextKt.Text_Nvy7gAk("Someone calls me", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer16, 6, 0, 262142);
                } else {
                    composer16.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 18:
                RowScope SegmentedButton2 = (RowScope) first;
                GapComposer composer17 = (GapComposer) second;
                int intValue17 = ((Integer) third).intValue();
                if (composer17.shouldExecute(intValue17 & 1, (intValue17 & 17) != 16)) {
                    TextKt.Text_Nvy7gAk("Call the number", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer17, 6, 0, 262142);
                } else {
                    composer17.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 19:
                RowScope FilledTonalButton = (RowScope) first;
                GapComposer composer18 = (GapComposer) second;
                int intValue18 = ((Integer) third).intValue();
                if (composer18.shouldExecute(intValue18 & 1, (intValue18 & 17) != 16)) {
                    TextKt.Text_Nvy7gAk("Allow", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer18, 6, 0, 262142);
                } else {
                    composer18.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 20:
                LazyItemScopeImpl item = (LazyItemScopeImpl) first;
                GapComposer composer19 = (GapComposer) second;
                int intValue19 = ((Integer) third).intValue();
                if (composer19.shouldExecute(intValue19 & 1, (intValue19 & 17) != 16)) {
                    // Reads the current Typography and ColorScheme from the composition locals at
                    // this point, so the message follows whichever theme encloses the list item.
                    TextStyle bodyMedium = ((Typography) composer19.consume(TypographyKt.LocalTypography)).bodyMedium;
                    long onSurfaceVariant = ((ColorScheme) composer19.consume(ColorSchemeKt.LocalColorScheme)).onSurfaceVariant;
                    // The message fills the width with 32 dp of padding on every side, uses the
                    // theme's bodyMedium style and onSurfaceVariant color, and passes TextAlign(3)
                    // for alignment. Its flag and mask arguments differ from the plain labels
                    // because more parameters are supplied here.
                    TextKt.Text_Nvy7gAk("No calls in the call log yet.", OffsetKt.padding_3ABfNKs(SizeKt.FillWholeMaxWidth, 32.0f), onSurfaceVariant, null, 0L, null, null, 0L, new TextAlign(3), 0L, 0, false, 0, 0, bodyMedium, composer19, 54, 0, 130040);
                } else {
                    composer19.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 21:
                RowScope TextButton11 = (RowScope) first;
                GapComposer composer20 = (GapComposer) second;
                int intValue20 = ((Integer) third).intValue();
                if (composer20.shouldExecute(intValue20 & 1, (intValue20 & 17) != 16)) {
                    TextKt.Text_Nvy7gAk("Delete", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer20, 6, 0, 262142);
                } else {
                    composer20.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 22:
                RowScope TextButton12 = (RowScope) first;
                GapComposer composer21 = (GapComposer) second;
                int intValue21 = ((Integer) third).intValue();
                if (composer21.shouldExecute(intValue21 & 1, (intValue21 & 17) != 16)) {
                    TextKt.Text_Nvy7gAk("Cancel", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer21, 6, 0, 262142);
                } else {
                    composer21.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 23:
                RowScope TextButton13 = (RowScope) first;
                GapComposer composer22 = (GapComposer) second;
                int intValue22 = ((Integer) third).intValue();
                if (composer22.shouldExecute(intValue22 & 1, (intValue22 & 17) != 16)) {
                    TextKt.Text_Nvy7gAk("Allow", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer22, 6, 0, 262142);
                } else {
                    composer22.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 24:
                RowScope TextButton14 = (RowScope) first;
                GapComposer composer23 = (GapComposer) second;
                int intValue23 = ((Integer) third).intValue();
                if (!composer23.shouldExecute(intValue23 & 1, (intValue23 & 17) != 16)) {
                    composer23.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 25:
                RowScope TextButton15 = (RowScope) first;
                GapComposer composer24 = (GapComposer) second;
                int intValue24 = ((Integer) third).intValue();
                if (composer24.shouldExecute(intValue24 & 1, (intValue24 & 17) != 16)) {
                    TextKt.Text_Nvy7gAk("Start fresh", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer24, 6, 0, 262142);
                } else {
                    composer24.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 26:
                RowScope TextButton16 = (RowScope) first;
                GapComposer composer25 = (GapComposer) second;
                int intValue25 = ((Integer) third).intValue();
                if (composer25.shouldExecute(intValue25 & 1, (intValue25 & 17) != 16)) {
                    TextKt.Text_Nvy7gAk("Turn both off", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer25, 6, 0, 262142);
                } else {
                    composer25.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 27:
                RowScope TextButton17 = (RowScope) first;
                GapComposer composer26 = (GapComposer) second;
                int intValue26 = ((Integer) third).intValue();
                if (composer26.shouldExecute(intValue26 & 1, (intValue26 & 17) != 16)) {
                    TextKt.Text_Nvy7gAk("Cancel", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer26, 6, 0, 262142);
                } else {
                    composer26.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 28:
                RowScope TextButton18 = (RowScope) first;
                GapComposer composer28 = (GapComposer) second;
                int intValue28 = ((Integer) third).intValue();
                if (composer28.shouldExecute(intValue28 & 1, (intValue28 & 17) != 16)) {
                    TextKt.Text_Nvy7gAk("Allow", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer28, 6, 0, 262142);
                } else {
                    composer28.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            // Reached for every id outside 0 to 28, so an instance built with an unassigned id
            // shows "Change" instead of failing.
            default:
                RowScope ElevatedButton3 = (RowScope) first;
                GapComposer composer27 = (GapComposer) second;
                int intValue27 = ((Integer) third).intValue();
                if (composer27.shouldExecute(intValue27 & 1, (intValue27 & 17) != 16)) {
                    TextKt.Text_Nvy7gAk("Change", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer27, 6, 0, 262142);
                } else {
                    composer27.skipToGroupEnd();
                }
                return Unit.INSTANCE;
        }
    }
}
