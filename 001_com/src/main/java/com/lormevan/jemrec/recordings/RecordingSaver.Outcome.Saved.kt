package com.lormevan.jemrec.recordings

import android.net.Uri

/** A part that was saved as a recording. */
data class Saved(
    val name: String,
    val seconds: Double,
    val uri: Uri,
    /** The file's path, when there is one. */
    val filePath: String?,
    val incoming: Boolean,
    val startMillis: Long,
    val message: Boolean,
    val part: Boolean,
    val callAt: Long,
) : Outcome
