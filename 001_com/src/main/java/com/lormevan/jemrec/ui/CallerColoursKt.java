package com.lormevan.jemrec.ui;

import androidx.compose.runtime.StaticProvidableCompositionLocal;

/**
 Which colour each caller has, provided down the composition. */
public abstract class CallerColoursKt {

    public static final StaticProvidableCompositionLocal LocalCallerColours;

    static {
        RowWavesKt$$ExternalSyntheticLambda2 defaultFactory = new RowWavesKt$$ExternalSyntheticLambda2((byte) 11);
        // A static local: changing the provided value recomposes the whole providing subtree, not
        // just the readers.
        LocalCallerColours = new StaticProvidableCompositionLocal(defaultFactory, (byte) 0);
    }
}
