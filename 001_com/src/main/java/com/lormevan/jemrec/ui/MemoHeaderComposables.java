/*
 * Holds three captured values, one int and a byte tag, and for each tag invoke calls one
 * composable with those values in a fixed order. For most tags the int holds the caller's changed
 * flags and is passed on as updateChangedFlags(intArg | 1). Tags 2 and 3 use it as an item index
 * instead and pass fixed flags. Tag 15 and the default case belong to the tab strip, which reads
 * the colours from third and the tab callback from second.
 */
package com.lormevan.jemrec.ui;

import androidx.compose.foundation.contextmenu.ContextMenuColors;
import androidx.compose.foundation.contextmenu.ContextMenuUiKt;
import androidx.compose.foundation.lazy.LazyListItemProviderImpl;
import androidx.compose.foundation.lazy.layout.LazyLayoutKt;
import androidx.compose.foundation.lazy.layout.LazyLayoutPinnedItemList;
import androidx.compose.foundation.lazy.layout.LazySaveableStateHolder;
import androidx.compose.foundation.text.contextmenu.internal.DefaultTextContextMenuDropdownProvider_androidKt;
import androidx.compose.foundation.text.contextmenu.provider.BasicTextContextMenuProvider$SessionImpl;
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuDataProvider;
import androidx.compose.foundation.text.selection.OffsetProvider;
import androidx.compose.material3.CardKt;
import androidx.compose.material3.SnackbarHostState$SnackbarDataImpl;
import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.StaticProvidableCompositionLocal;
import androidx.compose.runtime.Updater;
import androidx.compose.runtime.internal.ComposableLambdaImpl;
import androidx.compose.runtime.saveable.SaveableStateHolderImpl;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.layout.RulerKt;
import androidx.compose.ui.layout.SubcomposeLayoutState;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope;
import androidx.lifecycle.compose.LifecycleStartStopEffectScope;
import androidx.sqlite.SQLite;
import androidx.work.Data$Companion;

import com.lormevan.jemrec.ui.theme.MemoColors;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.math.MathKt;

public final class MemoHeaderComposables implements Function2 {
    // Selects which lambda body invoke runs.
    public final byte classId;
    public final Object first;
    public final Object second;
    public final Object third;
    /**
     * For most tags these are the changed flags of the original call; for tags 2 and 3 it is an
     * index.
     */
    public final int intArg;

    /**
     * Fixes the tag at 15, so invoke takes the default branch. The colours go into third and the
     * callback into second, the positions MemoTabs reads.
     */
    public MemoHeaderComposables(UiState state, MemoColors colors, Function1 function, int i) {
        this.classId = 15;
        this.first = state;
        this.third = colors;
        this.second = function;
        this.intArg = i;
    }

    /**
     * Generic form: the caller picks the tag, and the three values are stored in order.
     */
    public MemoHeaderComposables(Object target, Object argument, Object content, int i, byte b) {
        this.classId = b;
        this.first = target;
        this.second = argument;
        this.third = content;
        this.intArg = i;
    }

    /**
     * Tag 3: the key, the pinned-item list and the content are stored for LazyLayoutPinnableItem,
     * and i is the item index.
     */
    public MemoHeaderComposables(Object key, int i, LazyLayoutPinnedItemList list, ComposableLambdaImpl content, int i2) {
        this.classId = 3;
        this.first = key;
        this.intArg = i;
        this.second = list;
        this.third = content;
    }

    /**
     * Tag 2: the provider, the item, the key and the index are stored for SkippableItem. The
     * second int argument is not kept.
     */
    public MemoHeaderComposables(LazyListItemProviderImpl provider, Object item, int i, Object key, int i2) {
        this.classId = 2;
        this.first = provider;
        this.second = item;
        this.intArg = i;
        this.third = key;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        byte b = this.classId;
        int i = this.intArg;
        Object third = this.third;
        Object second = this.second;
        Object first = this.first;
        Unit unit = Unit.INSTANCE;
        switch (b) {
            case 0:
                GapComposer composer = (GapComposer) composerObject;
                ((Number) changedObject).intValue();
                // ORing in 1 sets bit 0 of the flags, the same bit that shouldExecute checks first
                // to force the body to run.
                HapticsKt.MemoButton((UiState) first, (MainViewModel) second, (MemoColors) third, composer, Updater.updateChangedFlags(i | 1));
                return unit;
            case 1:
                GapComposer composer2 = (GapComposer) composerObject;
                ((Number) changedObject).intValue();
                ContextMenuUiKt.ContextMenuColumn((ContextMenuColors) first, (Modifier) second, (ComposableLambdaImpl) third, composer2, Updater.updateChangedFlags(i | 1));
                return unit;
            case 2:
                GapComposer composer3 = (GapComposer) composerObject;
                ((Number) changedObject).intValue();
                // Here intArg is passed as the index argument, not as flags, so a fixed changed
                // value is used.
                LazyLayoutKt.SkippableItem_JVlU9Rs((LazyListItemProviderImpl) first, second, i, third, composer3, Updater.updateChangedFlags(1));
                return unit;
            case 3:
                GapComposer composer4 = (GapComposer) composerObject;
                ((Number) changedObject).intValue();
                // intArg is the index again, and the changed flags are a fixed constant.
                LazyLayoutKt.LazyLayoutPinnableItem(first, i, (LazyLayoutPinnedItemList) second, (ComposableLambdaImpl) third, composer4, Updater.updateChangedFlags(3073));
                return unit;
            case 4:
                GapComposer composer5 = (GapComposer) composerObject;
                ((Number) changedObject).intValue();
                ((LazySaveableStateHolder) first).SaveableStateProvider(second, (ComposableLambdaImpl) third, composer5, Updater.updateChangedFlags(i | 1));
                return unit;
            case 5:
                GapComposer composer6 = (GapComposer) composerObject;
                ((Number) changedObject).intValue();
                DefaultTextContextMenuDropdownProvider_androidKt.OpenContextMenu((BasicTextContextMenuProvider$SessionImpl) first, (TextContextMenuDataProvider) second, (Function0) third, composer6, Updater.updateChangedFlags(i | 1));
                return unit;
            case 6:
                GapComposer composer7 = (GapComposer) composerObject;
                ((Number) changedObject).intValue();
                MathKt.ProvideBasicTextContextMenu((Modifier) first, (StaticProvidableCompositionLocal) second, (ComposableLambdaImpl) third, composer7, Updater.updateChangedFlags(i | 1));
                return unit;
            case 7:
                GapComposer composer8 = (GapComposer) composerObject;
                ((Number) changedObject).intValue();
                Data$Companion.HandlePopup((OffsetProvider) first, (Alignment) second, (ComposableLambdaImpl) third, composer8, Updater.updateChangedFlags(i | 1));
                return unit;
            case 8:
                GapComposer composer9 = (GapComposer) composerObject;
                ((Number) changedObject).intValue();
                CardKt.FadeInFadeOutWithScale((SnackbarHostState$SnackbarDataImpl) first, (Modifier) second, (ComposableLambdaImpl) third, composer9, Updater.updateChangedFlags(i | 1));
                return unit;
            case 9:
                GapComposer composer10 = (GapComposer) composerObject;
                ((Number) changedObject).intValue();
                ((ComposableLambdaImpl) first).invoke(second, third, composer10, Updater.updateChangedFlags(i) | 1);
                return unit;
            case 10:
                GapComposer composer11 = (GapComposer) composerObject;
                ((Number) changedObject).intValue();
                ((SaveableStateHolderImpl) first).SaveableStateProvider(second, (ComposableLambdaImpl) third, composer11, Updater.updateChangedFlags(i | 1));
                return unit;
            case 11:
                GapComposer composer12 = (GapComposer) composerObject;
                ((Number) changedObject).intValue();
                // third is a Function2 here, not a ComposableLambdaImpl, because SubcomposeLayout
                // takes its measure block as a plain two-argument function.
                RulerKt.SubcomposeLayout((SubcomposeLayoutState) first, (Modifier) second, (Function2) third, composer12, Updater.updateChangedFlags(i | 1));
                return unit;
            case 12:
                GapComposer composer13 = (GapComposer) composerObject;
                ((Number) changedObject).intValue();
                // The resume/pause effect path; tag 13 below is the start/stop effect with the
                // same argument layout.
                SQLite.LifecycleResumeEffectImpl((LifecycleOwner) first, (LifecycleResumePauseEffectScope) second, (Function1) third, composer13, Updater.updateChangedFlags(i | 1));
                return unit;
            case 13:
                GapComposer composer14 = (GapComposer) composerObject;
                ((Number) changedObject).intValue();
                LifecycleOwner lifecycleOwner = (LifecycleOwner) first;
                LifecycleStartStopEffectScope lifecycleStartStopEffectScope = (LifecycleStartStopEffectScope) second;
                Function1 function1 = (Function1) third;
                SQLite.LifecycleStartEffectImpl(lifecycleOwner, lifecycleStartStopEffectScope, function1, composer14, Updater.updateChangedFlags(i | 1));
                return unit;
            case 14:
                GapComposer composer15 = (GapComposer) composerObject;
                ((Number) changedObject).intValue();
                // Shows the carrier dialog for the answering-machine state, with the view model
                // and the Function0 from third.
                AnsweringMachineScreenKt.CarrierDialog((AnswerUi) first, (MainViewModel) second, (Function0) third, composer15, Updater.updateChangedFlags(i | 1));
                return unit;
            default:
                GapComposer composer16 = (GapComposer) composerObject;
                ((Number) changedObject).intValue();
                // The argument order differs from the slot order: colours come from third and the
                // callback from second, matching the tag-15 constructor.
                HapticsKt.MemoTabs((UiState) first, (MemoColors) third, (Function1) second, composer16, Updater.updateChangedFlags(i | 1));
                return unit;
        }
    }
}
