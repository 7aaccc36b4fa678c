package com.lormevan.jemrec.ui

import android.app.Application
import android.util.Log
import androidx.core.content.edit
import com.lormevan.jemrec.recordings.FileNames
import com.lormevan.jemrec.recordings.Recording
import com.lormevan.jemrec.recordings.RecordingTags
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/** The recordings list: its selection, its hint, and the keep marks of its rows. */
internal class RecordingsList(
    val app: Application,
    val scope: CoroutineScope,
    val state: MutableStateFlow<UiState>,
    val log: ActionLog,
    val actions: Actions,
    val reading: Reading,
    val playback: Playback,
    val trash: TrashActions,
) {
    /** Remembers that the selection hint was seen, so it is not shown again. */
    fun rememberSelectHintSeen() {
        app.getSharedPreferences("jemrec", Application.MODE_PRIVATE).edit { putBoolean("select_hint_seen", true) }
    }

    /** Writes each of [recordings]' keep mark, as the kept set now says, into its file. */
    fun refreshAfterKept(recordings: List<Recording>) {
        // The kept set is read and the files rewritten under one lock, so another holder
        // of RecordingTags.keeping cannot change the set midway.
        synchronized(RecordingTags.keeping) {
            val prefs = app.getSharedPreferences("jemrec", 0)
            // A missing key reads as an empty set.
            val kept: Set<String> = prefs.getStringSet("kept_recordings", emptySet())?.toSet() ?: emptySet()
            var written = 0
            for (recording in recordings) {
                val keep = recording.name in kept
                val outcome = runCatching {
                    // A null from change() counts as not written, as does a thrown error;
                    // the mark then lives only in the app's preferences.
                    recording.location.change(app)?.use { RecordingTags.rewriteIn(it, keep) } ?: false
                }
                val error = outcome.exceptionOrNull()
                if (error != null) {
                    Log.w(
                        "JemRec",
                        "tags: could not write the keep mark into " +
                            FileNames.forLog(recording.name) + ": " + error.javaClass.simpleName,
                    )
                }
                if (outcome.getOrDefault(false)) written++
            }
            // Logs only the shortfall: 3 of 5 written logs "2 of 5".
            if (written < recordings.size) {
                Log.i(
                    "JemRec",
                    "tags: keep mark in " + (recordings.size - written) + " of " + recordings.size +
                        " kept by the app only",
                )
            }
        }
    }
}
