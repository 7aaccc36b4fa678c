package com.lormevan.jemrec.capture

import android.Manifest
import android.os.Build

/** Reading the recordings' audio files that JemRec did not write itself (say, from an earlier install). */
object AudioAccess {
    /** What Android asks the user for: audio files from Android 13, storage before. */
    val PERMISSIONS: List<String> =
        if (Build.VERSION.SDK_INT >= 33) listOf(Manifest.permission.READ_MEDIA_AUDIO)
        else listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
}
