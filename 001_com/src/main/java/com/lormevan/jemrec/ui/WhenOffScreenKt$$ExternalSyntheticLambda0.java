/*
 * Fills a settings group with rows, choosing one of five fixed sets by the classId byte given at
 * construction. It is invoked with a SettingsGroupScope and adds rows through that scope's row
 * method. Each row wraps a content lambda built from the same UiState and MainViewModel. Case 0
 * adds one row per OffMode entry and case 1 one row per installed VoIP app, so their counts follow
 * that data. Cases 2 and 3 add one row, case 4 adds four, and any other byte adds two.
 */
package com.lormevan.jemrec.ui;

import androidx.compose.runtime.internal.ComposableLambdaImpl;

import com.lormevan.jemrec.calls.VoipApps$App;
import com.lormevan.jemrec.recorder.OffMode;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final /* synthetic */ class WhenOffScreenKt$$ExternalSyntheticLambda0 implements Function1 {
    /**
     * Selects the branch in invoke. Values 0 to 4 each have their own case, and every other value
     * falls to default.
     */
    public final /* synthetic */ byte classId;
    public final /* synthetic */ UiState f$0;
    public final /* synthetic */ MainViewModel f$1;

    public /* synthetic */ WhenOffScreenKt$$ExternalSyntheticLambda0(UiState uiState, MainViewModel mainViewModel, byte b) {
        this.classId = b;
        this.f$0 = uiState;
        this.f$1 = mainViewModel;
    }

    @Override
    public final Object invoke(Object obj) {
        byte b = this.classId;
        Unit unit = Unit.INSTANCE;
        MainViewModel mainViewModel = this.f$1;
        UiState uiState = this.f$0;
        // The argument must be a SettingsGroupScope; any other type throws ClassCastException
        // before any row is added.
        SettingsGroupScope SettingsGroup = (SettingsGroupScope) obj;
        switch (b) {
            case 0: {
                // Iterates OffMode.$ENTRIES in declaration order. Each mode is passed as the row's
                // first argument, while every other row here passes null.
                for (OffMode mode : (Iterable<OffMode>) OffMode.$ENTRIES) {

                    HeaderPartsKt$$ExternalSyntheticLambda5 lambda = new HeaderPartsKt$$ExternalSyntheticLambda5(mode, uiState, mainViewModel, (byte) 17);
                    // Every ComposableLambdaImpl gets its own constant integer key and true as its
                    // tracked flag, so each call site's lambda stays distinct.
                    SettingsGroup.row(
                            mode, new ComposableLambdaImpl(-130191857, true, lambda));
                }
                return unit;
            }
            case 1: {
                // Rows follow the order of uiState.voipInstalled. An empty list adds no rows.
                for (VoipApps$App app : (List<VoipApps$App>) uiState.voipInstalled) {

                    HeaderPartsKt$$ExternalSyntheticLambda5 lambda = new HeaderPartsKt$$ExternalSyntheticLambda5(app, uiState, mainViewModel, (byte) 15);
                    SettingsGroup.row(
                            null,
                            new ComposableLambdaImpl(790361571, true, lambda));
                }
                return unit;
            }
            case 2: {
                NarrowingKt$$ExternalSyntheticLambda31 lambda = new NarrowingKt$$ExternalSyntheticLambda31(uiState, mainViewModel, (byte) 8);
                SettingsGroup.row(
                        null,
                        new ComposableLambdaImpl(1361821690, true, lambda));
                return unit;
            }
            case 3: {
                NarrowingKt$$ExternalSyntheticLambda31 lambda = new NarrowingKt$$ExternalSyntheticLambda31(uiState, mainViewModel, (byte) 10);
                SettingsGroup.row(
                        null,
                        new ComposableLambdaImpl(806985960, true, lambda));
                return unit;
            }
            case 4: {
                // Adds four rows in order, each built from the same state and view model with
                // bytes 3, 4, 5 and 6.
                NarrowingKt$$ExternalSyntheticLambda31 lambda = new NarrowingKt$$ExternalSyntheticLambda31(uiState, mainViewModel, (byte) 3);
                SettingsGroup.row(
                        null,
                        new ComposableLambdaImpl(1257152716, true, lambda));
                NarrowingKt$$ExternalSyntheticLambda31 lambda1 = new NarrowingKt$$ExternalSyntheticLambda31(uiState, mainViewModel, (byte) 4);
                SettingsGroup.row(
                        null,
                        new ComposableLambdaImpl(1018126197, true, lambda1));
                NarrowingKt$$ExternalSyntheticLambda31 lambda2 = new NarrowingKt$$ExternalSyntheticLambda31(uiState, mainViewModel, (byte) 5);
                SettingsGroup.row(
                        null,
                        new ComposableLambdaImpl(847286740, true, lambda2));
                NarrowingKt$$ExternalSyntheticLambda31 lambda3 = new NarrowingKt$$ExternalSyntheticLambda31(uiState, mainViewModel, (byte) 6);
                SettingsGroup.row(
                        null,
                        new ComposableLambdaImpl(676447283, true, lambda3));
                return unit;
            }
            default: {
                // The first default row captures only uiState, and the second captures only the
                // view model.
                SettingsScreenKt$$ExternalSyntheticLambda48 lambda = new SettingsScreenKt$$ExternalSyntheticLambda48(uiState, (byte) 2);
                SettingsGroup.row(
                        null,
                        new ComposableLambdaImpl(1862927498, true, lambda));

                MainScreenKt$$ExternalSyntheticLambda6 lambda1 = new MainScreenKt$$ExternalSyntheticLambda6(mainViewModel, (byte) 4);
                SettingsGroup.row(
                        null,
                        new ComposableLambdaImpl(1623900979, true, lambda1));
                return unit;
            }
        }
    }
}
