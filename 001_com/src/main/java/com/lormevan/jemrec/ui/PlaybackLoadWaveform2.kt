package com.lormevan.jemrec.ui

import android.app.Activity
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import com.lormevan.jemrec.recordings.Recording
import com.lormevan.jemrec.setup.SetupStep
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

// Loads the waveform off the main thread and stores it only while that recording is still the one playing.
suspend fun Playback.fillWaveform(target: Recording) {
    val result = withContext(Dispatchers.IO) {
        readWaveform(target)
    }
    if (result != null) state.update {
        // Rechecked inside update because playback may have moved on while the file was read; a
        // stale result is then dropped.
        val isTarget = it.playingName == target.name
        if (isTarget) it.copy(waveformBars = result) else it
    }
}


// Suspends until the list's snapshot state satisfies the given place.
suspend fun LazyListState.awaitPlace(place: Place) =
    snapshotFlow { layoutInfo.totalItemsCount }.first { it > place.index }


// Waits for the first non-null value stored under the key.
suspend fun awaitValue(key: String, state: MutableState<Map<String, String>>) =
    snapshotFlow { state.value[key] }.filterNotNull().first()


// Passes each folder pick request to the given handler.
suspend fun MainViewModel.collectFolderPicks(onReply: (Any?) -> Unit) {
    folderPickRequests.collect {
        onReply(it)
    }
}


// Hands a pending reveal to the model unless it is held back or setup is still checking.
suspend fun UiState.onReveal(busy: Boolean, model: MainViewModel) {
    val moveAway = reveal
    // Otherwise the reveal is left in state untouched.
    if (moveAway != null && !busy && step != SetupStep.CHECKING) model.onRevealed(moveAway)
}


// Shows each notice in the snackbar host every time the model emits it.
suspend fun MainViewModel.collectNotices(host: SnackbarHostState) {
    notices.collect { host.showSnackbar(it) }
}


// Closes the app once the reset is done: removes the task, waits briefly, then exits the process.
suspend fun MutableState<UiState>.finishWhenReset(activity: Activity?) {
    if (!value.resetDone) return
    activity?.finishAndRemoveTask()
    delay(300L)
    // Reached even with a null activity, so the process still ends.
    exitProcess(0)
}


// Prepares a shareable file for a recording off the main thread, then opens the share sheet or reports the failure.
suspend fun Sharing.shareRecording(local: Recording) {
    val shared = withContext(Dispatchers.Default) {
        prepareShareFile(local)
    }
    // Cleared before branching so the flag drops on success and failure alike.
    state.update { it.copy(preparingShare = false) }
    if (shared == null) log.tell("could not prepare that recording to share")
    else openShareSheet(uriOf(app, shared), "audio/mp4")
}
