package com.lormevan.jemrec.ui;

import androidx.compose.runtime.internal.ComposableLambdaImpl;

import java.util.ArrayList;

import kotlin.Pair;

/**
 * Rows keep insertion order; a duplicate key is added again, not replaced.
 */
public final class SettingsGroupScope {
    public final ArrayList rows = new ArrayList();

    public final void row(Object key, ComposableLambdaImpl content) {
        this.rows.add(new Pair(key, content));
    }
}
