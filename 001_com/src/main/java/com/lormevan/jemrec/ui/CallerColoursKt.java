package com.lormevan.jemrec.ui;

import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.ProvidableCompositionLocal;

import java.util.Collections;
import java.util.Map;

/**
 Which colour each caller has, provided down the composition. */
public abstract class CallerColoursKt {

    public static final ProvidableCompositionLocal<Map<String, Integer>> LocalCallerColours;

    static {
        // A static local: changing the provided value recomposes the whole providing subtree, not
        // just the readers. No caller has a colour until one is provided.
        LocalCallerColours = CompositionLocalKt.staticCompositionLocalOf(Collections::emptyMap);
    }
}
