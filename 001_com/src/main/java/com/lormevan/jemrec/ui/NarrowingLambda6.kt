/*
 * Calls ListSearchField with the narrowing's query and search and a focus requester, taking the
 * GapComposer from the second of three arguments.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.ui.focus.FocusRequester

/** Shows the search field of a narrowing; [classId] picks the Compose change mask passed on. */
class NarrowingLambda6(
    @JvmField val narrowing: ListNarrowing,
    @JvmField val requester: FocusRequester,
    @JvmField val classId: Byte
) : kotlin.jvm.functions.Function3<Any?, Any?, Any?, kotlin.Unit> {
    override fun invoke(p0: Any?, p1: Any?, p2: Any?): kotlin.Unit {
        p1 as GapComposer
        // Id 0 passes 3072 as the last argument and any other id passes 3456, while the first and
        // third invoke arguments are ignored.
        when (classId.toInt()) {
            0 -> ListSearchField(
                narrowing.query,
                narrowing.search,
                requester,
                p1,
                3072
            )

            else -> ListSearchField(
                narrowing.query,
                narrowing.search,
                requester,
                p1,
                3456
            )
        }
        return kotlin.Unit
    }
}
