package com.lormevan.jemrec.ui;

import androidx.compose.runtime.StaticProvidableCompositionLocal;

/**
 * Holds [LocalTurnOnNotifications], the composition local for the turn-on-notifications prompt.
 */
public abstract class TurnOnNotificationsKt {
    public static final StaticProvidableCompositionLocal LocalTurnOnNotifications;

    static {

        RowWavesKt$$ExternalSyntheticLambda2 lambda = new RowWavesKt$$ExternalSyntheticLambda2((byte) 16);

        // As a static local, any new provided value recomposes everything under the provider, not
        // just its readers.
        LocalTurnOnNotifications = new StaticProvidableCompositionLocal(lambda, (byte) 0);
    }
}
