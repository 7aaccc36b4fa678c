package com.lormevan.jemrec.ui;

import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.ProvidableCompositionLocal;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Holds [LocalTurnOnNotifications], the composition local for the turn-on-notifications prompt.
 */
public abstract class TurnOnNotificationsKt {
    public static final ProvidableCompositionLocal<Function0<Unit>> LocalTurnOnNotifications;

    static {
        // As a static local, any new provided value recomposes everything under the provider, not
        // just its readers. Until the scaffold provides the prompt, asking does nothing.
        LocalTurnOnNotifications = CompositionLocalKt.staticCompositionLocalOf(() -> () -> Unit.INSTANCE);
    }
}
