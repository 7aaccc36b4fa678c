/*
 * Declares the lazy list's items from the UI state. When any calls exist, a sticky narrowing
 * header comes first. At most one placeholder row follows. Then each day adds a header item and
 * one item per call that day. It is a plain function object handed to LazyColumn, so each run
 * declares every item again from the captured values. Row and header bodies come from
 * CallsScreenItem and CallsScreenNarrowingHeader.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.focus.FocusRequester

/** Fills the call list: narrowing header, empty or no-match row, then each day's header and its calls. */
class CallsScreenContent(
    val state: UiState,
    val narrowedCalls: List<*>,
    val days: List<Pair<Day, List<KeyedCall>>>,
    val vm: MainViewModel,
    val narrowing: ListNarrowing,
    val focusable: Boolean,
    val focusRequester: FocusRequester,
    val revealState: State<Boolean>,
    val callsNarrowing: CallsNarrowing,
    val playerRow: Map<String, *>
) : (LazyListScope) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: LazyListScope) {
        val calls = state.calls
        // The header is only added when calls exist, so it always counts narrowedCalls against a
        // non-empty total.
        if (!calls.isEmpty()) {
            val header = CallsScreenNarrowingHeader(narrowedCalls, state, vm, narrowing, focusable, focusRequester,
                revealState)
            scope.stickyHeader(
                content = composableLambdaInstance(-551909746, true, header) as @Composable LazyItemScope.(Int) -> Unit
            )
        }
        // The empty row needs no calls and neither unread flag set. The no-match row below needs
        // calls but none kept by the narrowing. So the two never appear together.
        if (calls.isEmpty() && !state.listUnread && !state.callsUnread) {
            val empty = composableLambdaInstance(1914292227, false) { _: LazyItemScope, composer: Composer, _: Int ->
                EmptyCalls(composer, 0)
            }
            scope.item(content = empty as @Composable LazyItemScope.() -> Unit)
        }
        if (!calls.isEmpty() && narrowedCalls.isEmpty()) {
            val noMatch = composableLambdaInstance(946331298, true) { _: LazyItemScope, composer: Composer, _: Int ->
                MatchNothing(callsNarrowing, composer, 0)
            }
            scope.item(content = noMatch as @Composable LazyItemScope.() -> Unit)
        }

        // Day items take key "day-<index>", so the third day is "day-2". These must differ from
        // every KeyedCall.key, because LazyColumn needs unique keys across the whole list.
        days.forEachIndexed { index, (day, dayCalls) ->
            val dayHeader = composableLambdaInstance(-72520008, true) { _: LazyItemScope, composer: Composer, _: Int ->
                DayHeader(day, dayCalls, composer, 0)
            }
            scope.item("day-$index", "day", dayHeader as @Composable LazyItemScope.() -> Unit)
            val key: (KeyedCall) -> Any = { it.key }
            // Every day header shares type "day" and every call row type "call", so LazyColumn
            // only reuses a composition between items of the same kind.
            val contentType: (KeyedCall) -> Any? = { "call" }
            val row = CallsScreenItem(dayCalls, playerRow, day, state, vm)
            // Calls are addressed by index into dayCalls, and CallsScreenItem gets that same list
            // to index the same way.
            scope.items(
                dayCalls.size,
                { key(dayCalls[it]) },
                { contentType(dayCalls[it]) },
                composableLambdaInstance(802480018, true, row) as @Composable LazyItemScope.(Int) -> Unit
            )
        }
    }
}
