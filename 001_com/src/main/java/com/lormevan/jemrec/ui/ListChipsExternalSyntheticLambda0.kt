package com.lormevan.jemrec.ui

import java.util.function.BiFunction

/** [BiFunction] that adds two counts through [ListChipsKeyedCallsRepeat1]. */
public class ListChipsRepeatMerger : BiFunction<Any?, Any?, Any?> {
    /**
     * Both arguments must be Numbers, or the call throws ClassCastException.
     */
    public override fun apply(first: Any?, second: Any?): Any? {
        return ListChipsKeyedCallsRepeat1.invoke(first, second) as Int
    }
}
