package com.lormevan.jemrec.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.lormevan.jemrec.recordings.Recording
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Marks a conversion as running and starts it in the [Sharing] scope; the job is kept so it
 * can be cancelled.
 */
internal fun shareConvertedAction(
    haptic: HapticFeedback,
    model: MainViewModel,
    recording: Recording,
): () -> Unit = {
    haptic.tap()
    val sharing = model.sharing
    sharing.state.update { it.copy(shareConverting = true, shareError = null) }
    sharing.conversionJob = sharing.scope.launch { sharing.convertAndShare(recording) }
}

/** Shares the recording's own file as OGG, without converting it. */
internal fun shareOriginalAction(
    haptic: HapticFeedback,
    model: MainViewModel,
    recording: Recording,
): () -> Unit = {
    haptic.tap()
    val sharing = model.sharing
    sharing.state.update { it.copy(shareConverting = false) }
    sharing.openShareSheet(recording.uri, "audio/ogg")
}
