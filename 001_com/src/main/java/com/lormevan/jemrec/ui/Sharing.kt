package com.lormevan.jemrec.ui

import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.lormevan.jemrec.recordings.Recording
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/** Sharing recordings: the conversion under way for a share, if any. */
class Sharing(
    val app: Application,
    val scope: CoroutineScope,
    val state: MutableStateFlow<UiState>,
    val log: ActionLog,
) {
    /** The conversion of a recording for sharing, while it runs. */
    var conversionJob: Job? = null

    /** Shares the recording's own file, as it is. */
    fun shareOriginal(recording: Recording) {
        val uri = recording.filePath?.let { uriOf(app, File(it)) } ?: recording.uri
        openShareSheet(uri, "audio/ogg")
    }

    /** Converts [recording] to M4A off the main thread, then shares the copy; says so when that fails. */
    suspend fun convertAndShare(recording: Recording) {
        try {
            val shared = withContext(Dispatchers.Default) { prepareShareFile(recording) }
            if (shared == null) log.tell("could not prepare that recording to share")
            else openShareSheet(uriOf(app, shared), "audio/mp4")
        } finally {
            state.update { it.copy(converting = false) }
        }
    }

    /** An M4A copy of [recording] in the cache, or null when converting failed or was cancelled. */
    suspend fun prepareShareFile(recording: Recording): File? {
        val job = currentCoroutineContext()[Job]
        val dest = File(File(app.cacheDir, "shared"), recording.name.substringBeforeLast('.') + ".m4a")
        val source = recording.filePath?.let { Uri.fromFile(File(it)) } ?: recording.uri
        return if (convertToM4a(app, source, dest, false) { job?.isActive == false }) dest else null
    }

    /** Android's share sheet for [uri], readable by the app chosen. */
    fun openShareSheet(uri: Uri, type: String) {
        val send = Intent(Intent.ACTION_SEND)
            .setType(type)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        send.clipData = ClipData.newRawUri(null, uri)
        app.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** A content URI other apps can read for [file], through [com.lormevan.jemrec.recordings.RecordingsFileProvider]. */
    fun uriOf(context: android.content.Context, file: File): Uri =
        FileProvider.getUriForFile(context, context.packageName + ".recordings", file)
}
