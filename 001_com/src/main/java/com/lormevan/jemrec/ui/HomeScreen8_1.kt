package com.lormevan.jemrec.ui

import androidx.compose.foundation.text.TextDragObserver
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.foundation.text.textFieldCursorHandle2
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

import com.lormevan.jemrec.system.adbdStateSettled3

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Auto-load the next batch when the user scrolls near the bottom of the visible list. */
private class HomeScreen8_1(private val filtered: List<*>, private val state: UiState, private val model: MainViewModel, private val nearEnd: State<Boolean>) {
    /**
     * Grows the window by 20 only when the list is near its end and items are still hidden.
     * Example: 45 filtered with 40 visible gives 60, which shows the rest.
     */
    private suspend fun expand() {
        if (nearEnd.value && filtered.size > state.visibleCount) {
            model.list.state.update { it.copy(visibleCount = it.visibleCount + 20) }
        }
    }
}

/**
 * Starts [textFieldCursorHandle2] and [adbdStateSettled3] undispatched, side by side, on [scope1].
 * Only [adbdStateSettled3] gets [manager].
 */
private suspend fun CoroutineScope.launchCursorHandles(scope1: PointerInputScope, observer: TextDragObserver, manager: TextFieldSelectionManager) {
    // UNDISPATCHED runs each body up to its first suspension before launch returns, so both
    // handlers start in this order.
    launch(start = CoroutineStart.UNDISPATCHED) { textFieldCursorHandle2(scope1, observer) }
    launch(start = CoroutineStart.UNDISPATCHED) { adbdStateSettled3(scope1, manager) }
}
