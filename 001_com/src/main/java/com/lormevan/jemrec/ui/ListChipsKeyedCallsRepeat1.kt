/*
 * Adds two counts passed as untyped values, as the Int sum that ListChipsRepeatMerger calls to
 * merge counts.
 */
package com.lormevan.jemrec.ui

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/** Reference to [Int.plus], adding two counts. */
public object ListChipsKeyedCallsRepeat1 : Function2<Any?, Any?, Any?>,
    FunctionReferenceImpl(2, Int::class.java, "plus", "plus(I)I", 0) {
    override fun invoke(first: Any?, second: Any?): Any? {
        val count = (first as Number).toInt()
        // A null or non-number argument fails its cast, and a sum past Int.MAX_VALUE wraps to a
        // negative number.
        return count + (second as Number).toInt()
    }
}
