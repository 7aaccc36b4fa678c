/*
 * Renders one of two card bodies as a composable lambda, picked by kind. Kind 0 is a notice body
 * with a title, text and a row of two action buttons. Kind 1 is a recording row with a name, a
 * meta line and a wave line. Both constructors store their arguments in the same shared Object
 * fields, and invoke casts them back, so each field's type depends on kind. Compose calls invoke
 * with a composer and changed flags, and invoke either emits the content or skips the group.
 */
package com.lormevan.jemrec.ui;

import androidx.compose.foundation.layout.Arrangement$SpacedAligned;
import androidx.compose.foundation.layout.ColumnKt;
import androidx.compose.foundation.layout.ColumnMeasurePolicy;
import androidx.compose.foundation.layout.OffsetKt;
import androidx.compose.material3.ColorScheme;
import androidx.compose.material3.ColorSchemeKt;
import androidx.compose.material3.TextKt;
import androidx.compose.material3.Typography;
import androidx.compose.material3.TypographyKt;
import androidx.compose.runtime.Composer$Companion;
import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.StaticProvidableCompositionLocal;
import androidx.compose.runtime.Updater;
import androidx.compose.runtime.internal.Expect_jvmKt;
import androidx.compose.runtime.internal.PersistentCompositionLocalHashMap;
import androidx.compose.ui.AbsoluteAlignment;
import androidx.compose.ui.Alignment$Companion;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.Modifier$Companion;
import androidx.compose.ui.hapticfeedback.HapticFeedback;
import androidx.compose.ui.node.ComposeUiNode$Companion;
import androidx.compose.ui.node.LayoutNode;
import androidx.compose.ui.platform.ViewCompositionStrategy$DisposeOnDetachedFromWindowOrReleasedFromPool$$ExternalSyntheticLambda0;
import androidx.compose.ui.semantics.SemanticsModifierKt;
import androidx.compose.ui.text.TextStyle;

import com.lormevan.jemrec.recordings.Recording;
import com.lormevan.jemrec.ui.theme.DeckColors;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

public final class NoticeCardContent implements Function3 {
    /**
     * Selects the branch in invoke. The notice constructor sets it to 0 and the recording
     * constructor sets it to 1, so the default branch handles kind 1.
     */
    public final byte kind;
    /**
     * These are shared slots. Kind 1 stores the recording, day, text style, color scheme, UI
     * state, row events and deck colors here. Kind 0 stores the title and text in subject and
     * detail, the two labels in style and scheme, the haptic feedback in state, and the two
     * actions in events and extra.
     */
    public final Object subject;
    public final Object detail;
    public final Object style;
    public final Object scheme;
    public final Object state;
    public final Object events;
    /**
     * For kind 1 this picks the playing wave color; kind 0 only passes it on to the button row.
     */
    public final boolean flag;
    public final Object extra;

    public NoticeCardContent(Recording recording, Day day, TextStyle textStyle, ColorScheme colorScheme, UiState uiState, RowEvents rowEvents, boolean playing, DeckColors deckColors) {
        this.kind = 1;
        this.subject = recording;
        this.detail = day;
        this.style = textStyle;
        this.scheme = colorScheme;
        this.state = uiState;
        this.events = rowEvents;
        this.flag = playing;
        this.extra = deckColors;
    }

    @Override // kotlin.jvm.functions.Function3
    public final Object invoke(Object receiver, Object composerArg, Object changedArg) {
        // Each branch casts the fields back to the types its constructor stored, and reading them
        // under the other kind would throw ClassCastException.
        switch (this.kind) {
            case 0:
                String title = (String) this.subject;
                String text = (String) this.detail;
                HapticFeedback hapticFeedback = (HapticFeedback) this.state;
                Function0 firstAction = (Function0) this.events;
                Function0 secondAction = (Function0) this.extra;
                String firstLabel = (String) this.style;
                String secondLabel = (String) this.scheme;
                GapComposer composer = (GapComposer) composerArg;
                int intValue = ((Number) changedArg).intValue();
                // The body runs unless the changed flags allow a skip. With changed 16, 16 & 17 is
                // 16, so the second argument is false and bit 0 is clear. With changed 17, bit 0
                // forces execution.
                if (composer.shouldExecute(intValue & 1, (intValue & 17) != 16)) {
                    Modifier$Companion companion = Modifier$Companion.$$INSTANCE;
                    Modifier padded = OffsetKt.padding_3ABfNKs(companion, 16.0f);
                    // This is a column layout with 12 dp between children and Start horizontal
                    // alignment, and the padded modifier above adds 16 dp on every side.
                    ColumnMeasurePolicy measurePolicy = ColumnKt.columnMeasurePolicy(new Arrangement$SpacedAligned(12.0f, new ViewCompositionStrategy$DisposeOnDetachedFromWindowOrReleasedFromPool$$ExternalSyntheticLambda0((byte) 4)), Alignment$Companion.Start, composer, 6);
                    int keyHash = Long.hashCode(composer.compositeKeyHashCode);
                    PersistentCompositionLocalHashMap map = composer.currentCompositionLocalScope();
                    Modifier materialized = AbsoluteAlignment.materializeModifier(composer, padded);
                    // Opens the layout node group. A new LayoutNode is created only while
                    // inserting on first composition; otherwise the existing node is reused.
                    // composer.end(true) below closes this group, so the two calls must stay
                    // paired.
                    composer.startReusableNode();
                    if (composer.inserting) {
                        composer.createNode(LayoutNode.Constructor);
                    } else {
                        composer.useNode();
                    }
                    // Writes the measure policy, composition locals, key hash and modifier into
                    // the node before any children are emitted.
                    Updater.set_impl(composer, measurePolicy, ComposeUiNode$Companion.SetMeasurePolicy);
                    Updater.set_impl(composer, map, ComposeUiNode$Companion.SetResolvedCompositionLocals);
                    Updater.set_impl(composer, keyHash, ComposeUiNode$Companion.SetCompositeKeyHash);
                    Updater.reconcile_impl(composer);
                    Updater.set_impl(composer, materialized, ComposeUiNode$Companion.SetModifier);
                    StaticProvidableCompositionLocal typography = TypographyKt.LocalTypography;
                    TextStyle titleMedium = ((Typography) composer.consume(typography)).titleMedium;
                    // The semantics block is created once, while the slot still holds Empty, and
                    // is reused on every recomposition, so the title's semantics modifier keeps
                    // the same lambda instance.
                    Object semanticsBlock = composer.rememberedValue();
                    if (semanticsBlock == Composer$Companion.Empty) {
                        semanticsBlock = new Playback$$ExternalSyntheticLambda1((byte) 16);
                        composer.updateRememberedValue(semanticsBlock);
                    }
                    TextKt.Text_Nvy7gAk(title, SemanticsModifierKt.semantics(companion, false, (Function1) semanticsBlock), 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, titleMedium, composer, 0, 0, 131068);
                    TextStyle bodySmall = ((Typography) composer.consume(typography)).bodySmall;
                    // Body text uses bodySmall, tinted with the theme's onSurfaceVariant color
                    // read from the color scheme composition local.
                    TextKt.Text_Nvy7gAk(text, null, ((ColorScheme) composer.consume(ColorSchemeKt.LocalColorScheme)).onSurfaceVariant, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, bodySmall, composer, 0, 0, 131066);
                    // The buttons go into a FlowRow spaced 8 dp apart horizontally and 4 dp
                    // between wrapped lines. Its content lambda is remembered under a fixed key
                    // and captures the haptic feedback, both actions, the flag and both labels.
                    OffsetKt.FlowRow(null, new Arrangement$SpacedAligned(8.0f, new ViewCompositionStrategy$DisposeOnDetachedFromWindowOrReleasedFromPool$$ExternalSyntheticLambda0((byte) 4)), new Arrangement$SpacedAligned(4.0f, new ViewCompositionStrategy$DisposeOnDetachedFromWindowOrReleasedFromPool$$ExternalSyntheticLambda0((byte) 4)), null, 0, 0, Expect_jvmKt.rememberComposableLambda(-895825514, new NarrowingKt$$ExternalSyntheticLambda3(hapticFeedback, firstAction, secondAction, this.flag, firstLabel, secondLabel), composer), composer, 1573296, 57);
                    composer.end(true);
                } else {
                    // Nothing changed and nothing forced a run, so this group's previous output is
                    // kept.
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            default:
                Recording recording = (Recording) this.subject;
                Day day = (Day) this.detail;
                TextStyle textStyle = (TextStyle) this.style;
                ColorScheme colorScheme = (ColorScheme) this.scheme;
                UiState uiState = (UiState) this.state;
                RowEvents rowEvents = (RowEvents) this.events;
                DeckColors deckColors = (DeckColors) this.extra;
                GapComposer composer2 = (GapComposer) composerArg;
                int intValue2 = ((Number) changedArg).intValue();
                if (composer2.shouldExecute(intValue2 & 1, (intValue2 & 17) != 16)) {
                    // The recording row shows the name in bodyLarge, then the meta line with the
                    // day and the given text style in onSurfaceVariant.
                    RecordingRowsKt.RowName(recording, ((Typography) composer2.consume(TypographyKt.LocalTypography)).bodyLarge, composer2, 0);
                    RecordingRowsKt.RowMeta_Bx497Mc(recording, day, textStyle, colorScheme.onSurfaceVariant, composer2, 384);
                    // The wave color is deckColors.wavePlaying when flag is true and
                    // deckColors.wave otherwise. The trailing lambda is remembered and captures
                    // the recording, UI state, text style and color scheme.
                    RecordingRowsKt.WaveLine_oYZfOzg(recording, uiState, rowEvents, this.flag ? deckColors.wavePlaying : deckColors.wave, colorScheme.secondary, colorScheme.onSurface, Expect_jvmKt.rememberComposableLambda(-1774912713, new HomeScreenKt$$ExternalSyntheticLambda35(recording, uiState, textStyle, colorScheme), composer2), composer2, 1572864);
                } else {
                    composer2.skipToGroupEnd();
                }
                return Unit.INSTANCE;
        }
    }

    /**
     * The labels land in style and scheme and the actions in events and extra, matching the casts
     * in case 0.
     */
    public NoticeCardContent(String title, String text, HapticFeedback hapticFeedback, Function0 firstAction, Function0 secondAction, boolean flag, String firstLabel, String secondLabel) {
        this.kind = 0;
        this.subject = title;
        this.detail = text;
        this.state = hapticFeedback;
        this.events = firstAction;
        this.extra = secondAction;
        this.flag = flag;
        this.style = firstLabel;
        this.scheme = secondLabel;
    }
}
