/*
 * Handles a press on a recording row: classId 0 means a long press and any other value a tap.
 * While selecting, both flip the recording's selection; otherwise a long press starts selecting
 * and a tap plays the recording.
 */
package com.lormevan.jemrec.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.lormevan.jemrec.recordings.Recording

class RecordingRowTapAction(
    private val state: UiState,
    private val feedback: HapticFeedback,
    private val recording: Recording,
    private val model: MainViewModel,
    private val classId: Byte,
) : Function0<Unit> {

    override fun invoke() {
        when (classId.toInt()) {
            // Long press: toggles while selecting, otherwise starts a selection.
            0 -> {
                if (state.selecting) {
                    // The argument is read before toggleSelected runs, so it is true exactly when
                    // state.selected did not yet contain the recording's name.
                    toggle(feedback, !state.selected.contains(recording.name))
                    model.toggleSelected(recording)
                } else {
                    feedback.performHapticFeedback(HapticFeedbackType(0))
                    model.startSelecting(recording)
                }
            }
            // Tap: toggles while selecting, otherwise plays.
            else -> {
                if (state.selecting) {
                    toggle(feedback, !state.selected.contains(recording.name))
                    model.toggleSelected(recording)
                } else {
                    tap(feedback)
                    model.play(recording)
                }
            }
        }
    }
}
