/*
 * Handles a long press on a row. While selecting, it toggles the row's selection; otherwise it
 * starts selection mode on this row with a long-press haptic.
 */
package com.lormevan.jemrec.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.lormevan.jemrec.recordings.Recording

class RecordingRowsLambda26(
    val state: UiState,
    val feedback: HapticFeedback,
    val wasSelected: Boolean,
    val events: RowEvents,
    val recording: Recording
) : Function0<Unit> {
    override fun invoke() {
        if (state.selecting) {
            // This uses wasSelected, fixed when the lambda was built, rather than re-reading
            // state.selected; a row that was not selected yields on = true.
            feedback.toggle(on = !wasSelected)
            events.toggleSelected(recordingArg = recording)
        } else {
            feedback.performHapticFeedback(HapticFeedbackType.LongPress)
            events.startSelecting(recordingArg = recording)
        }
    }
}
