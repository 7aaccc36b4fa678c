/*
 * Builds the header item for the recordings lazy list as one column on the surface colour; the Int
 * the returned lambda receives is not used. It reads the current UiState and narrowing to decide
 * which rows appear. While selecting, a selection bar comes first and the narrowing chips are left
 * out; both the chips and the search field are hidden while filtering or when there are no
 * recordings. Every button and chip first plays feedback.tippy() and then hands the action to
 * MainViewModel, so the header holds no selection state of its own.
 */
package com.lormevan.jemrec.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp
import com.lormevan.jemrec.R
import com.lormevan.jemrec.recordings.Recording

/**
 * The recordings list's header item: the selection bar while selecting,
 * then the narrowing chips, the search field, the narrowing line and an
 * optional divider.
 */
internal fun homeListHeader(
    state: UiState,
    filtering: Boolean,
    narrowing: RecordingsNarrowing,
    feedback: HapticFeedback,
    model: MainViewModel,
    allRecordings: List<Recording>,
    selectable: List<Recording>,
    focusRequester: FocusRequester,
    showDivider: State<Boolean>,
): @Composable LazyItemScope.(Int) -> Unit = {
    Column(modifier = Modifier.background(MaterialTheme.colorScheme.surface, RectangleShape)) {
        // Only this branch depends on state.selecting alone; later rows also check recordings and
        // filtering.
        if (state.selecting) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(HeaderRowHeight)
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cancel clears the whole selection through deselectAll; the -12dp offset pulls
                // the button back into the row's 16dp start padding.
                IconButton(
                    onClick = { feedback.tippy(); model.deselectAll() },
                    modifier = Modifier.offset(x = (-12).dp),
                ) {
                    Icon(Icons.Default.Close, contentDescription = "Cancel")
                }
                // weight(1f) gives the title all leftover width, pushing the checkbox and actions
                // to the end; e.g. an empty selection reads "Select recordings", three names read
                // "3 selected".
                Text(
                    if (state.selected.isEmpty()) "Select recordings" else "${state.selected.size} selected",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                // Tri-state header checkbox: checked when every selectable
                // recording is chosen, unchecked when none are, and
                // indeterminate in between.
                val names = selectable.map { it.name }
                val picked = when {
                    // Selection is matched by recording name; with no selectable recordings,
                    // names.none is true, so the result is NONE. Example: selectable a,b,c and
                    // selected {a} gives SOME; {a,b,c} gives ALL; {x} gives NONE.
                    state.selected.isEmpty() || names.none { it in state.selected } -> Picked.NONE
                    names.all { it in state.selected } -> Picked.ALL
                    else -> Picked.SOME
                }
                // The click selects all unless everything is already picked, so an indeterminate
                // box moves to fully checked rather than cleared.
                TriStateCheckbox(
                    state = when (picked) {
                        Picked.NONE -> ToggleableState.Off
                        Picked.SOME -> ToggleableState.Indeterminate
                        Picked.ALL -> ToggleableState.On
                    },
                    onClick = {
                        feedback.tippy()
                        if (picked == Picked.ALL) model.deselectAll() else model.selectAll()
                    },
                )
                if (state.selected.isNotEmpty()) {
                    // Looked up in state.recordings rather than selectable, so selected names with
                    // no matching recording are dropped; if none match, allKept is true.
                    val doomed = state.recordings.filter { it.name in state.selected }
                    // True when every selected recording is kept.
                    val allKept = doomed.isEmpty() || doomed.all(Recording::kept)
                    IconButton(
                        onClick = { feedback.tippy(); model.toggleKeepSelected() },
                        modifier = Modifier.offset(x = 12.dp),
                    ) {
                        // Only the spoken label follows allKept; the toggle itself is decided by
                        // toggleKeepSelected.
                        Icon(
                            painter = painterResource(R.drawable.keep),
                            contentDescription = if (allKept) "Unkeep selected" else "Keep selected",
                        )
                    }
                    // Delete does not act directly here; it only calls askDeleteSelected on the
                    // model.
                    IconButton(
                        onClick = { feedback.tippy(); model.askDeleteSelected() },
                        modifier = Modifier.offset(x = 12.dp),
                    ) {
                        Icon(
                            Icons.Default.Delete,
                            contentDescription = "Delete selected",
                        )
                    }
                }
            }
        }
        // The list's narrowing chips, shown only when recordings exist to
        // narrow.
        if (!state.selecting && state.recordings.isNotEmpty() && !filtering) {
            // The same chipsOn() result is asked for again below when building the narrowing line.
            val on = narrowing.chipsOn()
            // Keyed on both the recordings and the active chips, so chipsFor reruns only when
            // either changes, not on every recomposition.
            val chips = remember(state.recordings, on) {
                chipsFor(state.recordings.map(Recording::chipFacts), on)
            }
            // Taps forward the tapped chip to tapRecordingsChip, which is left to decide what
            // turns on or off.
            ListChipRow(
                chips,
                on,
                false,
                { chip -> feedback.tippy(); model.tapRecordingsChip(chip) },
            )
        }
        // A collapsing search field under the chips.
        if (state.recordings.isNotEmpty() && !filtering) {
            // Unlike the chips, this row does not check selecting, so an open search field stays
            // visible during selection; it expands and fades in as searchOpen turns true.
            AnimatedVisibility(
                visible = narrowing.searchOpen,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut(),
            ) { ListSearchField(narrowing.query, model::setQuery, focusRequester) }
        }
        // The chosen filters, named out loud; tapping it shows all
        // recordings again.
        NarrowingLine(
            narrowing = narrowing.chipsOn().narrowedBy(narrowing.query),
            shown = allRecordings.size,
            total = state.recordings.size,
            onShowAll = model::showAllRecordings,
        )
        // A divider under the header, only while there's a list and
        // showDivider asks for it.
        if (state.recordings.isNotEmpty() && showDivider.value) {
            // Reading showDivider.value during composition makes the header recompose whenever
            // that state flips.
            HorizontalDivider()
        }
    }
}
