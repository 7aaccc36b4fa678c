/*
 * Supplies a lazy list's header item as an object implementing a composable item lambda that takes
 * an index, which it ignores. It forwards captured values to NarrowingHeader, passing only the
 * sizes of folders and state.recordings, and places NarrowingActions in the trailing content
 * lambda.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.hapticfeedback.HapticFeedback

private class NarrowingHeaderLambda(
    private val folders: List<*>,
    private val state: UiState,
    private val model: MainViewModel,
    private val narrowing: ListNarrowing,
    private val expanded: Boolean,
    private val requester: FocusRequester,
    private val selecting: State<Boolean>,
    private val feedback: HapticFeedback,
    private val recordingGroups: List<*>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun LazyItemScope.invoke(index: Int) {
        // remember(model) keeps the same showAllRecordings reference across recompositions until
        // model changes; searching is true whenever state holds at least one recording.
        NarrowingHeader(
            narrowing = narrowing,
            folders = folders.size,
            recordings = state.recordings.size,
                onViewAll = remember(model) { model::showAllRecordings },
            expanded = expanded,
            searching = state.recordings.isNotEmpty(),
            notSelecting = !state.selecting,
            focusRequester = requester,
            filtering = selecting.value,
        ) {
            NarrowingActions(state, feedback, model, recordingGroups)
        }
    }
}
