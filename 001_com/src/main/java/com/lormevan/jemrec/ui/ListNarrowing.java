/*
 * Bundles the state that narrows the list with its two one-argument callbacks, tap and search.
 * Equality is not overridden, so two instances compare by identity, even when they hold the same
 * values.
 */
package com.lormevan.jemrec.ui;

import java.util.List;

import java.util.Set;
import kotlin.jvm.functions.Function1;

/**
 What narrows the list: the chips, the ones switched on, and the search. */
public final class ListNarrowing {

    public final boolean calls;

    public final List chips;

    public final Set on;

    public final boolean searchOpen;

    public final String query;

    public final Function1 tap;

    public final Function1 search;

    /**
     * Stores each argument as given, with no checks; the lists, sets and callbacks are shared with
     * the caller.
     */
    public ListNarrowing(boolean calls, List chips, Set on, boolean searchOpen, String query, Function1 tap, Function1  search) {
        this.calls = calls;
        this.chips = chips;
        this.on = on;
        this.searchOpen = searchOpen;
        this.query = query;
        this.tap = tap;
        this.search = search;
    }

}
