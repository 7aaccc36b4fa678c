/*
 * Holds up to five captured values and a byte tag, and invoke draws a different piece of
 * composable UI for each tag. Tag 0 draws the memo header body from a recorder status, an
 * instruction, colours and marks. Tag 2 builds a layout node that reports its position into a
 * state and hosts a content lambda and a context menu. The other tags pass the captured values
 * straight on to one composable with fixed changed flags. The constructor and the tag must agree,
 * because invoke casts each slot to the type its case expects.
 */
package com.lormevan.jemrec.ui;

import androidx.compose.animation.core.ArcSplineKt;
import androidx.compose.animation.core.FiniteAnimationSpec;
import androidx.compose.animation.core.Transition$TransitionAnimationState;
import androidx.compose.animation.core.TransitionInstance;
import androidx.compose.foundation.layout.BoxKt;
import androidx.compose.foundation.text.contextmenu.provider.BasicTextContextMenuProvider;
import androidx.compose.material3.CardKt;
import androidx.compose.material3.ColorScheme;
import androidx.compose.material3.ColorSchemeKt;
import androidx.compose.material3.ListItemColors;
import androidx.compose.runtime.Composer$Companion;
import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.Updater;
import androidx.compose.runtime.internal.ComposableLambdaImpl;
import androidx.compose.runtime.internal.PersistentCompositionLocalHashMap;
import androidx.compose.ui.AbsoluteAlignment;
import androidx.compose.ui.Alignment$Companion;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.Modifier$Companion;
import androidx.compose.ui.layout.MeasurePolicy;
import androidx.compose.ui.layout.RulerKt;
import androidx.compose.ui.node.ComposeUiNode;
import androidx.compose.ui.node.ComposeUiNode$Companion;
import androidx.compose.ui.node.LayoutNode;
import androidx.compose.ui.semantics.SemanticsModifierKt;

import com.lormevan.jemrec.ui.theme.MemoColors;

import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * The composer and the changed-flags integer come in as untyped arguments; the result is always
 * Unit.
 */
public final class MemoHeaderBodyComposable implements Function2 {
    // Selects which lambda body invoke runs.
    public final byte classId;
    /**
     * The five slots have no fixed meaning of their own; each case of invoke decides how to cast
     * them.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;

    /**
     * Puts the model in fifth and the two functions in second and third, the layout that tag 5 and
     * the default tag read back. Putting the model anywhere else would fail the cast to
     * MainViewModel.
     */
    public MemoHeaderBodyComposable(UiState state, MainViewModel model, Function0 function, Function function1, Modifier modifier, int i, byte b) {
        this.classId = b;
        this.first = state;
        this.fifth = model;
        this.second = function;
        this.third = function1;
        this.fourth = modifier;
    }

    /**
     * Stores the arguments in order, first to fifth.
     */
    public MemoHeaderBodyComposable(Object target, Object argument2, Object argument3, Object argument4, Object argument5, int i, byte b) {
        this.classId = b;
        this.first = target;
        this.second = argument2;
        this.third = argument3;
        this.fourth = argument4;
        this.fifth = argument5;
    }

    /**
     * Stores the same slots in the same order as the constructor above, without an int argument.
     */
    public MemoHeaderBodyComposable(Object target, Object argument2, Object argument3, Object argument4, Object argument5, byte b) {
        this.classId = b;
        this.first = target;
        this.second = argument2;
        this.third = argument3;
        this.fourth = argument4;
        this.fifth = argument5;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        // Every slot is read into a local up front, so the cases below work only with those
        // locals.
        byte b = this.classId;
        Object second = this.second;
        Object fourth = this.fourth;
        Object third = this.third;
        Object fifth = this.fifth;
        Object first = this.first;
        Unit unit = Unit.INSTANCE;
        switch (b) {
            case 0:
                GapComposer composer = (GapComposer) composerObject;
                int intValue = ((Number) changedObject).intValue();
                // The first argument is bit 0 of the changed flags, which forces the body to run.
                // The second is false only when the low two bits equal 2, meaning no change was
                // reported, which lets the composer skip. For example, flags 2 give (0, false), so
                // the group may be skipped; flags 3 give (1, false), so the body runs.
                if (composer.shouldExecute(intValue & 1, (intValue & 3) != 2)) {
                    RecorderStatus recorderStatus = (RecorderStatus) first;
                    if (recorderStatus == RecorderStatus.CHECKING) {
                        composer.startReplaceGroup(154032406);
                    } else {
                        Instruction instruction = (Instruction) second;
                        if (instruction != null) {
                            // An instruction with a tap target is drawn in the theme's primary
                            // colour, read from LocalColorScheme, and gets the click handler built
                            // by HeaderPartsKt.instructionTap. Without a tap target it is drawn in
                            // the idle colour and gets no handler.
                            if (instruction.tap != null) {
                                composer.startReplaceGroup(154360200);
                                MainViewModel model = (MainViewModel) fifth;
                                HapticsKt.MemoSmall_3IgeMak(HapticsKt.memoWords(instruction), ((ColorScheme) composer.consume(ColorSchemeKt.LocalColorScheme)).primary, HeaderPartsKt.instructionTap(model, instruction, composer, 6), composer, 0, 0);
                                composer.end(false);
                                return unit;
                            } else {
                                MemoColors memoColors2 = (MemoColors) third;
                                composer.startReplaceGroup(154627420);
                                HapticsKt.MemoSmall_3IgeMak(HapticsKt.memoWords(instruction), memoColors2.idle, null, composer, 0, 4);
                                composer.end(false);
                                return unit;
                            }
                        } else {
                            composer.startReplaceGroup(154219119);
                            MemoColors memoColors3 = (MemoColors) third;
                            // The composer hands back Empty on the first composition, so a
                            // PlaybackCallbacks is built once and stored. Later recompositions
                            // reuse the same instance as the semantics block.
                            Object rememberedValue = composer.rememberedValue();
                            if (rememberedValue == Composer$Companion.Empty) {
                                rememberedValue = new PlaybackCallbacks((byte) 13);
                                composer.updateRememberedValue(rememberedValue);
                            }
                            // clearAndSetSemantics drops the semantics of the marks' children and
                            // applies only the remembered block.
                            HapticsKt.MemoMarks(memoColors3, (Marks) fourth, SemanticsModifierKt.clearAndSetSemantics(Modifier$Companion.$$INSTANCE, (Function1) rememberedValue), composer, 0, 0);
                        }
                    }
                    // Closes the group opened by either the CHECKING branch or the branch with no
                    // instruction. Each path opens exactly one group and closes it exactly once.
                    composer.end(false);
                } else {
                    // The composer allowed a skip, so the whole group is jumped over and the
                    // previous output is kept.
                    composer.skipToGroupEnd();
                }
                return unit;
            case 1:
                GapComposer composer6 = (GapComposer) composerObject;
                ((Number) changedObject).intValue();
                // Passes the five values to UpdateInitialAndTargetValues in order. The third and
                // fourth values go through untyped.
                ArcSplineKt.UpdateInitialAndTargetValues((TransitionInstance) first, (Transition$TransitionAnimationState) second, this.third, this.fourth, (FiniteAnimationSpec) fifth, composer6, Updater.updateChangedFlags(1));
                return unit;
            case 2:
                GapComposer composer7 = (GapComposer) composerObject;
                int intValue2 = ((Number) changedObject).intValue();
                if (composer7.shouldExecute(intValue2 & 1, (intValue2 & 3) != 2)) {
                    Modifier modifier = (Modifier) first;
                    Object rememberedValue2 = composer7.rememberedValue();
                    if (rememberedValue2 == Composer$Companion.Empty) {
                        // Stored once in the composition and wrapped around the captured
                        // MutableState, then used as the onGloballyPositioned callback so that
                        // each layout pass reports into that state.
                        rememberedValue2 = new RecordingRowsCallbacks((MutableState) second, (byte) 6);
                        composer7.updateRememberedValue(rememberedValue2);
                    }
                    Modifier onGloballyPositioned = RulerKt.onGloballyPositioned(modifier, (Function1) rememberedValue2);
                    // A top-start box measure policy; the true argument is passed unchanged to
                    // maybeCachedBoxMeasurePolicy.
                    MeasurePolicy maybeCachedBoxMeasurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment$Companion.TopStart, true);
                    GapComposer composer9 = composer7;
                    // The composite key hash, the current composition locals and the materialized
                    // modifier are all read before the node starts, because the setters below
                    // apply them to it.
                    int hashCode = Long.hashCode(composer9.compositeKeyHashCode);
                    PersistentCompositionLocalHashMap currentCompositionLocalScope = composer9.currentCompositionLocalScope();
                    Modifier materializeModifier = AbsoluteAlignment.materializeModifier(composer9, onGloballyPositioned);
                    ComposeUiNode.Companion.getClass();
                    GapComposer composer10 = composer9;
                    composer10.startReusableNode();
                    // On first insertion a new LayoutNode is created; on later passes the existing
                    // node is reused.
                    if (composer10.inserting) {
                        composer10.createNode(LayoutNode.Constructor);
                    } else {
                        composer10.useNode();
                    }
                    GapComposer composer11 = composer10;
                    // The measure policy, locals and key hash are set first, then reconcile_impl
                    // runs, then the modifier is set. Children are emitted only after the node is
                    // fully configured.
                    Updater.set_impl(composer11, maybeCachedBoxMeasurePolicy, ComposeUiNode$Companion.SetMeasurePolicy);
                    Updater.set_impl(composer11, currentCompositionLocalScope, ComposeUiNode$Companion.SetResolvedCompositionLocals);
                    Updater.set_impl(composer11, hashCode, ComposeUiNode$Companion.SetCompositeKeyHash);
                    Updater.reconcile_impl(composer11);
                    Updater.set_impl(composer11, materializeModifier, ComposeUiNode$Companion.SetModifier);
                    ((ComposableLambdaImpl) third).invoke(composer10, Integer.valueOf(0));
                    ((BasicTextContextMenuProvider) fourth).ContextMenu((Function0) fifth, composer10, 6);
                    // end(true) closes the node group that startReusableNode opened, after the
                    // content lambda and the context menu have been emitted as its children.
                    composer10.end(true);
                } else {
                    composer7.skipToGroupEnd();
                }
                return unit;
            case 3:
                GapComposer composer12 = (GapComposer) composerObject;
                ((Number) changedObject).intValue();
                // The five slots are all content lambdas, passed in order to ListItemLayout with a
                // fixed changed-flags value.
                CardKt.ListItemLayout((ComposableLambdaImpl) first, (ComposableLambdaImpl) second, (ComposableLambdaImpl) third, (ComposableLambdaImpl) fourth, (ComposableLambdaImpl) fifth, composer12, Updater.updateChangedFlags(385));
                return unit;
            case 4:
                GapComposer composer13 = (GapComposer) composerObject;
                ((Number) changedObject).intValue();
                // The slots map to headline content, modifier, two content lambdas and
                // ListItemColors, passed with a fixed changed-flags value.
                CardKt.ListItem_HXNGIdc((ComposableLambdaImpl) first, (Modifier) second, (ComposableLambdaImpl) third, (ComposableLambdaImpl) fourth, (ListItemColors) fifth, composer13, Updater.updateChangedFlags(27655));
                return unit;
            case 5:
                GapComposer composer14 = (GapComposer) composerObject;
                ((Number) changedObject).intValue();
                // Reads the model from fifth and the modifier from fourth, matching the first
                // constructor, and passes the two functions from second and third.
                HapticsKt.WhoseCallsScreen((UiState) first, (MainViewModel) fifth, (Function0) second, (Function0) third, (Modifier) fourth, composer14, Updater.updateChangedFlags(1));
                return unit;
            default:
                GapComposer composer15 = (GapComposer) composerObject;
                ((Number) changedObject).intValue();
                // Same layout as tag 5, but third is cast to a Function1 for the settings screen.
                HapticsKt.SettingsScreen((UiState) first, (MainViewModel) fifth, (Function0) second, (Function1) third, (Modifier) fourth, composer15, Updater.updateChangedFlags(1));
                return unit;
        }
    }
}
