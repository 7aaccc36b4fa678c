/*
 * Forwards a fixed set of captured header settings to NarrowingHeader on each invoke, using the
 * first argument as the GapComposer and ignoring the second.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.focus.FocusRequester

class NarrowingLambda7(
    @JvmField val narrowing: ListNarrowing,
    @JvmField val text: Int,
    @JvmField val icon: Int,
    @JvmField val onClear: kotlin.jvm.functions.Function0<kotlin.Unit>,
    @JvmField val category: Boolean,
    @JvmField val dates: Boolean,
    @JvmField val accounts: Boolean,
    @JvmField val years: Boolean,
    @JvmField val requester: FocusRequester,
    @JvmField val list: kotlin.jvm.functions.Function2<Any?, Any?, kotlin.Unit>,
    @JvmField val modifier: Int,
    text0: Int
) : kotlin.jvm.functions.Function2<Any?, Any?, kotlin.Unit> {
    /**
     * Stored as a Short, so values outside its range wrap: 40000 is kept and later passed on as
     * -25536.
     */
    @JvmField
    val text0: Short = text0.toShort()

    override fun invoke(p0: Any?, p1: Any?): kotlin.Unit {
        // The modifier field is passed with its lowest bit set as the change mask, so 4 becomes 5.
        NarrowingHeader(
            narrowing,
            text,
            icon,
            onClear,
            category,
            dates,
            accounts,
            years,
            requester,
            list,
            p0 as GapComposer,
            Updater.updateChangedFlags(modifier or 1),
            text0.toInt()
        )
        return kotlin.Unit
    }
}
