/*
 * Handles a press on a recording row. While selection mode is on, both kinds toggle the row's
 * selection. Otherwise kind 0 enters selection with a long-press haptic, and any other kind plays
 * with a tap.
 */
package com.lormevan.jemrec.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.lormevan.jemrec.recordings.Recording

class RecordingRowsLambda22(
    val state: UiState,
    val feedback: HapticFeedback,
    val recording: Recording,
    val events: RowEvents,
    // 0 starts selection when not selecting; any other value plays the recording.
    val kind: Byte
) : Function0<Unit> {
    override fun invoke() {
        when (kind.toInt()) {
            0 -> {
                // Both branches test state.selecting at invoke time, so the same lambda changes
                // behavior once selection mode starts.
                if (state.selecting) {
                    // Membership is checked by recording name before toggleSelected runs. So on is
                    // true when the row is about to become selected; for example, a name not yet
                    // in selected gives on = true.
                    feedback.toggle(on = !state.selected.contains(recording.name))
                    events.toggleSelected(recordingArg = recording)
                } else {
                    feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                    events.startSelecting(recordingArg = recording)
                }
            }
            else -> {
                if (state.selecting) {
                    feedback.toggle(on = !state.selected.contains(recording.name))
                    events.toggleSelected(recordingArg = recording)
                } else {
                    feedback.tap()
                    events.play(recordingArg = recording)
                }
            }
        }
    }
}
