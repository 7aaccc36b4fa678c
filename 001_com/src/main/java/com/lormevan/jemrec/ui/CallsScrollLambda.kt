/*
 * Reads one value from a LazyListState chosen by classId: 0 or any unlisted value gives
 * canScrollBackward, 1 the total item count, 2 the sticking items' combined size, and 3 whether
 * the list is near its end.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.lazy.LazyListMeasureResult
import androidx.compose.foundation.lazy.LazyListMeasuredItem
import androidx.compose.foundation.lazy.LazyListState

class CallsScrollLambda(
    val state: LazyListState,
    val classId: Byte,
) : Function0<Any> {
    override fun invoke(): Any = when (classId.toInt()) {
        0 -> state.canScrollBackward
        1 -> state.layoutInfo.totalItemsCount
        2 -> (state.layoutInfoState.value as LazyListMeasureResult).stickingItemsCombinedSize
        3 -> {
            // Near the end: the last visible item is within three of the total count
            val item = state.layoutInfo.visibleItemsInfo.lastOrNull() as LazyListMeasuredItem?
            (item?.index ?: 0) >= state.layoutInfo.totalItemsCount - 3
        }
        else -> state.canScrollBackward
    }
}
