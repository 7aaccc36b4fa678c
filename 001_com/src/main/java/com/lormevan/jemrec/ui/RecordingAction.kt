/*
 * Runs one action on a recording, chosen by kind, and each action starts with a haptic tap. Kind 0
 * starts a conversion, 1 shares the file unchanged as audio/ogg, 2 and 3 both play it, 4 flips its
 * kept flag, and 5 or any other value shares it through the model.
 */
package com.lormevan.jemrec.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.lifecycle.viewModelScope
import com.lormevan.jemrec.capture.SavePlan
import com.lormevan.jemrec.recordings.Recording
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Actions on a single recording: convert it, share the original, play it, keep or unkeep it,
 * and share it.
 */
private class RecordingAction(
    private val feedback: HapticFeedback,
    private val model: MainViewModel,
    private val recording: Recording,
    private val kind: Int,
) : () -> Unit {

    override fun invoke() {
        when (kind) {
            0 -> {
                tap(feedback)
                // The flag is set and any earlier result is cleared before the launch, so while
                // convertRecording runs the state shows a conversion in progress with no stale
                // result. The launched job is stored in conversionJob.
                model._state.update { it.copy(converting = true, conversionResult = null) }
                model.conversionJob = model.viewModelScope.launch {
                    convertRecording(model, recording)
                }
            }

            1 -> {
                tap(feedback)
                // Share the original file as it is.
                model._state.update { it.copy(converting = false) }
                model.openShareSheet(recording.uri, "audio/ogg")
            }

            2 -> {
                tap(feedback)
                model.play(recording)
            }

            3 -> {
                tap(feedback)
                model.play(recording)
            }

            4 -> {
                tap(feedback)
                // Saves the opposite of the current kept value for this one name, so a kept
                // recording becomes unkept and the reverse. It then refreshes and copies the file
                // on the IO dispatcher.
                SavePlan.set(
                    model.getApplication(),
                    listOf(recording.name),
                    !recording.kept,
                )
                model.refresh()
                val recording = listOf(recording)
                model.viewModelScope.launch(context = Dispatchers.IO) {
                    keepInFiles(model, recording)
                }
            }

            else -> { // 5
                tap(feedback)
                model.share(recording)
            }
        }
    }
}
