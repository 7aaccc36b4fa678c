package com.lormevan.jemrec.capture

import android.net.Uri

/**
 * The delete-ask card shown for a finished call recording.
 */
class AfterCall {
    /** @property filePath the recording's file path (null when there is none).
     *  @property message a message-mode call: posted on the messages channel and
     *   never timed out. */
    data class Call(
        val name: String,
        val uri: Uri,
        val filePath: String?,
        val seconds: Double,
        val incoming: Boolean,
        val startMillis: Long,
        val caller: String?,
        val verdict: AudioCheck.Verdict,
        val message: Boolean = false,
    )
}
