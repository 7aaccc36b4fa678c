package com.lormevan.jemrec.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.lormevan.jemrec.recordings.Recording
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Closes the share sheet, marks a conversion as running and starts it in the [Sharing] scope; the job is
 * kept so it can be cancelled.
 */
internal fun shareConvertedAction(
    haptic: HapticFeedback,
    model: MainViewModel,
    recording: Recording,
): () -> Unit = {
    tap(haptic)
    val sharing = model.sharing
    sharing.state.update { it.copy(shareChoice = null, converting = true) }
    sharing.conversionJob = sharing.scope.launch { sharing.convertAndShare(recording) }
}

/** Shares the recording's own file as OGG, without converting it, through the URI that [Sharing] builds. */
internal fun shareOriginalAction(
    haptic: HapticFeedback,
    model: MainViewModel,
    recording: Recording,
): () -> Unit = {
    tap(haptic)
    val sharing = model.sharing
    sharing.state.update { it.copy(shareChoice = null, converting = false) }
    sharing.shareOriginal(recording)
}
