/*
 * One function object serves two unrelated callbacks, chosen by the kind byte each public
 * constructor fixes. invoke casts its argument to the type that kind expects, so a wrong receiver
 * throws ClassCastException.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.layout.LazyLayoutPrefetchState.NestedPrefetchScopeImpl
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

/**
 * Kind 0 sets the recording-count content description; kind 1 is a nested
 * prefetch callback that does nothing outside of snapshot read observation.
 */
class HeaderPartsLambda0 private constructor(
    private val kind: Byte,
    private val count: Int,
) : (Any?) -> Unit {

    constructor(count: Int) : this(0, count)

    /**
     * The state argument is not stored; only count is kept.
     */
    constructor(state: LazyListState, count: Int) : this(1, count)

    override fun invoke(obj: Any?) {
        when (kind.toInt()) {
            0 -> {
                val receiver = obj as SemanticsPropertyReceiver
                // Only exactly 1 gets the singular, so 0 yields "0 recordings".
                receiver.contentDescription =
                    if (count == 1) "1 recording"
                    else "$count recordings"
            }

            else -> {
                obj as NestedPrefetchScopeImpl
                Snapshot.withoutReadObservation { }
            }
        }
    }
}
