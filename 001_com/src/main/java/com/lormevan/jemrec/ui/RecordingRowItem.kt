/*
 * Adapts a lazy-list item call to `RecordingRow`, passing the recording at the given index along
 * with the shared day, state and model.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lormevan.jemrec.recordings.Recording

class RecordingRowItem(
    val items: List<Recording>,
    val day: Day,
    val state: UiState,
    val model: MainViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        RecordingRow(items[index], day, state, model)
    }
}
