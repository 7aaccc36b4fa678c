package com.lormevan.jemrec.ui

import androidx.compose.foundation.lazy.LazyListMeasureResult
import androidx.compose.foundation.lazy.LazyListState

/** Reads one fact about the call list's scroll position; [kind] picks which one. */
class CallsScreenScrollState(val listState: LazyListState, val kind: Int) : () -> Any? {

    override fun invoke(): Any? {
        val state = listState
        return when (kind) {
            0 -> state.canScrollBackward
            1 -> state.layoutInfo.totalItemsCount
            // Throws ClassCastException if layoutInfo is not a LazyListMeasureResult.
            2 -> (state.layoutInfo as LazyListMeasureResult).stickingItemsCombinedSize
            3 -> {
                // Near the end: the last visible item is within the final three.
                val last = state.layoutInfo.visibleItemsInfo.lastOrNull()
                // With 20 items, this is true once index 17, 18 or 19 is visible; it is false when
                // nothing is visible.
                last != null && last.index >= state.layoutInfo.totalItemsCount - 3
            }
            4 -> state.canScrollBackward
            5 -> state.layoutInfo.totalItemsCount
            else -> Pair(state.isScrollInProgress, state.layoutInfo)
        }
    }
}
