package com.lormevan.jemrec.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

// Scrolls a recording that is to be revealed into view just below its day
// header. The view model is told the reveal is done however the attempt ends.
suspend fun revealRecording(reveal: String?, listState: LazyListState, vm: MainViewModel, placeOf: MutableState<(String) -> Place?>) {
    // A null reveal returns before the try, so onRevealed is not called for it.
    if (reveal == null) return
    try {
        // Wait up to 2s for the recording's place in the list to be known.
        val place = withTimeoutOrNull(2000) { snapshotFlow { placeOf.value(reveal) }.first { it != null } } ?: return
        // Give the list up to 2s to hold the target index.
        withTimeoutOrNull(2000) { snapshotFlow { listState.layoutInfo.totalItemsCount }.first { it > place.target } }
        // The measured height of the day header is the offset the recording
        // has to land below.
        val layoutInfo = listState.layoutInfo
        // If the header row is not visible, the height counts as 0 and the recording is aligned to
        // the top of the viewport.
        val headerHeight = layoutInfo.visibleItemsInfo.firstOrNull { it.index == place.header }?.size ?: 0
        val item = layoutInfo.visibleItemsInfo.firstOrNull { it.key == reveal }
        // A row already fully shown below the header is left alone, so the list does not jump.
        val settled = item != null && item.offset >= headerHeight && item.offset + item.size <= layoutInfo.viewportEndOffset
        // The negative offset leaves headerHeight pixels above the target for its day header.
        if (!settled) listState.scrollToItem(place.target, -headerHeight)
        // Wait up to 3s for the recording to show up on screen.
        withTimeoutOrNull(3000) { revealWhenVisible(headerHeight, listState, reveal) }
    } finally {
        // Runs on every exit: timeouts, the early return and cancellation alike.
        vm.onRevealed(reveal)
    }
}

/** Waits until the revealed row lies fully on screen below the header; yields its offset and size. */
private suspend fun revealWhenVisible(headerHeight: Int, listState: LazyListState, reveal: String): Pair<Int, Int> =
    snapshotFlow {
        // This test must stay in step with the settled check in revealRecording.
        val layoutInfo = listState.layoutInfo
        val item = layoutInfo.visibleItemsInfo.firstOrNull { it.key == reveal }
        if (item != null && item.offset >= headerHeight && item.offset + item.size <= layoutInfo.viewportEndOffset) item.offset to item.size else null
    }.filterNotNull().first()
