/*
 * Runs one row action chosen by kind. Each branch first calls the feedback's tap, then asks the
 * events to play, keep or share the recording.
 */
package com.lormevan.jemrec.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.lormevan.jemrec.recordings.Recording

class RecordingRowsLambda20(
    val feedback: HapticFeedback,
    val events: RowEvents,
    val recording: Recording,
    // Which row action to run: 0 or 1 play, 2 keep, any other share.
    val kind: Byte
) : Function0<Unit> {
    override fun invoke() {
        // Worked example: kind 1 plays, kind 2 toggles kept, and kind 3 or any other value shares.
        when (kind.toInt()) {
            0, 1 -> {
                feedback.tap()
                events.play(recordingArg = recording)
            }
            2 -> {
                feedback.tap()
                events.toggleKept(recordingArg = recording)
            }
            else -> {
                feedback.tap()
                events.share(recordingArg = recording)
            }
        }
    }
}
