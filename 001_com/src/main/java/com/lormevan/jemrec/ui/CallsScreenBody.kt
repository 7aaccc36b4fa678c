package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.lormevan.jemrec.calls.CallHistory

/**
 * The call list: the narrowing header, the empty or no-match row, then each day's heading and its
 * calls - a recording row for a call with a recording (the player under the row it was opened
 * from), a call row otherwise.
 */
@Composable
internal fun CallsScreenBody(
    modifier: Modifier,
    list: LazyListState,
    state: UiState,
    visible: List<CallHistory.Call>,
    model: MainViewModel,
    searchScrolled: State<Boolean>,
    narrowingUi: ListNarrowing,
    contentSide: Boolean,
    searchFocus: FocusRequester,
    narrowing: CallsNarrowing,
    groups: List<Pair<Day, List<KeyedCall>>>,
    rowOfRecording: Map<String, String>,
) {
    val calls = state.calls
    val showAll = remember(model) { model::showAllCalls }
    LazyColumn(modifier = modifier.fillMaxSize(), state = list, contentPadding = PaddingValues(bottom = 16.dp)) {
        // The sticky header needs at least one call; with none there is nothing to narrow.
        if (calls.isNotEmpty()) {
            stickyHeader {
                NarrowingHeader(
                    narrowing = narrowingUi,
                    shown = visible.size,
                    total = calls.size,
                    onShowAll = showAll,
                    contentSide = contentSide,
                    searching = true,
                    notSelecting = true,
                    scrolled = searchScrolled.value,
                    focusRequester = searchFocus,
                )
            }
        }
        // The empty row shows only when there are no calls and neither list waits to be read.
        if (calls.isEmpty() && !state.listUnread && !state.callsUnread) item { EmptyCalls() }
        // Calls exist, but the narrowing keeps none of them.
        if (calls.isNotEmpty() && visible.isEmpty()) item { MatchNothing(narrowing) }
        groups.forEachIndexed { index, (day, dayCalls) ->
            // Day headings are keyed by position; call keys never take that form.
            item("day-$index", "day") { DayHeader(day, dayCalls) }
            items(dayCalls, key = { it.key }, contentType = { "call" }) { keyed ->
                val call = keyed.call
                val recording = call.recording
                if (recording != null) {
                    // The player shows under this row only when it was opened from this very row.
                    CompositionLocalProvider(LocalPlayerHere provides (rowOfRecording[recording.name] == keyed.key)) {
                        RecordingRow(recording, call, day, state, model)
                    }
                } else {
                    CallRow(call, day)
                }
            }
        }
    }
}
