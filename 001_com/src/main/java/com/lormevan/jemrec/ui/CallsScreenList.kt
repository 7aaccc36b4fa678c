/*
 * Composes the full-size call list with 16 dp bottom padding and a CallsScreenContent as
 * LazyColumn's item builder. The builder is kept in the composer's remembered slot. It is rebuilt
 * when any of the ten captured inputs reports a change, or when the slot is still empty on first
 * composition. modifier and listState are left out of that check because they go to LazyColumn
 * directly.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

/** The call list; its content builder is remembered until one of its inputs changes. */
class CallsScreenList(
    val modifier: Modifier,
    val listState: LazyListState,
    val state: UiState,
    val narrowedCalls: List<*>,
    val vm: MainViewModel,
    val revealState: State<Boolean>,
    val narrowing: ListNarrowing,
    val focusable: Boolean,
    val focusRequester: FocusRequester,
    val callsNarrowing: CallsNarrowing,
    val days: List<Pair<Day, List<KeyedCall>>>,
    val playerRow: Map<String, *>
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, changed: Int) {
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            val listModifier = modifier.fillMaxSize()
            val padding = PaddingValues(bottom = 16.dp)
            // Uses or rather than ||, so every comparison runs and updates its slot even after an
            // earlier one reports a change.
            val invalid = composer.changedInstance(state) or
                composer.changedInstance(narrowedCalls) or
                composer.changedInstance(vm) or
                composer.changed(revealState) or
                composer.changedInstance(narrowing) or
                composer.changed(focusable) or
                composer.changed(focusRequester) or
                composer.changed(callsNarrowing) or
                composer.changedInstance(days) or
                composer.changedInstance(playerRow)
            var content = composer.rememberedValue()
            // A new builder is what lets LazyColumn see changed items; keeping the old one would
            // keep its stale captured values.
            if (invalid || content === Composer.Empty) {
                content = CallsScreenContent(state, narrowedCalls, days, vm, narrowing, focusable, focusRequester,
                    revealState, callsNarrowing, playerRow)
                composer.updateRememberedValue(content)
            }
            @Suppress("UNCHECKED_CAST")
            LazyColumn(
                modifier = listModifier,
                state = listState,
                contentPadding = padding,
                content = content as LazyListScope.() -> Unit
            )
        } else {
            composer.skipToGroupEnd()
        }
    }
}
