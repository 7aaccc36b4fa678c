package com.lormevan.jemrec.recordings

import android.net.Uri

import com.lormevan.jemrec.calls.VoipApps

import java.io.File

/**
 * One call recording file, with the labels and metadata shown in the list.
 */
data class Recording(
    val name: String,
    val uri: Uri,
    /** Human timestamp of the recording. */
    val whenLabel: String,
    val incoming: Boolean,
    val durationLabel: String, // "1m 12s" etc.
    val sizeLabel: String,     // "1.4 MB"
    val filePath: String? = null, // absolute path when one could be resolved
    val caller: String? = null,        // resolved caller label
    val callerPhoto: Uri? = null,      // contact thumbnail URI
    val number: String? = null,        // raw number
    val callerFavorite: Boolean = false, // starred contact
    val durationMillis: Long = 0L,     // duration in ms
    val kept: Boolean = false,          // protected from retention
    val message: Boolean = false,       // a message the caller left
    /** Expiry epoch ms, if the recording expires. */
    val expiresAtMillis: Long? = null,
    val shownAt: Long? = null,
    /** Exact UTC start epoch, when known. */
    val startUtc: Long? = null,
    /** The call's own start epoch, when known. */
    val callAt: Long? = null,
    /** Whether this recording is a split part. */
    val part: Boolean = false,
    /** When the file was last changed, epoch ms. */
    val modifiedMillis: Long = 0L,
) {
    /** Label of the VoIP app the call went through, from the app tag in the file name. */
    val app: String? get() = parsedName?.app?.let { tag -> VoipApps.labelForTag(tag) }

    /** Where this recording's actions operate: the absolute path when resolved, or
     * the content uri. Derived, so an edited copy can never carry a location that
     * drifted from the copy. */
    internal val location: RecordingLocation
        get() = when {
            // A resolved path always wins over the uri, so the recording is handled as a plain
            // file whenever one is known. A copy with filePath cleared falls back to the uri.
            // Because location is computed on each read, it always follows the copy's current
            // filePath and uri.
            filePath != null -> FileLocation(File(filePath))
            // media store uris and folder documents are told apart by authority
            uri.authority == "media" -> FolderDocument(uri, 1)
            else -> FolderDocument(uri, 0)
        }

    /** Start epoch ms parsed from the file name. */
    val startedAtMillis: Long? get() = parsedName?.startedAt

    /** The parsed file name, computed once per recording. */
    internal val parsedName: FileNames.Parsed? by lazy { FileNames.parse(name) }
}
