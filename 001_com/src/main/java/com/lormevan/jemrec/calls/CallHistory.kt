package com.lormevan.jemrec.calls

import android.net.Uri
import com.lormevan.jemrec.recordings.Recording

/**
 * Logged holds only the call log's fields; Call adds photo, favorite flag, recording and what
 * became of it.
 */
object CallHistory {

    /** A call log entry with its recording, if any, and what became of it. */
    data class Call(
        val at: Long,
        val seconds: Int,
        val kind: Kind,
        val label: String,
        val number: String?,
        val photo: Uri?,
        val favorite: Boolean,
        val recording: Recording?,
        val status: Status,
    )

    /** A call as logged: when, how long, what kind and with whom. */
    data class Logged(
        val at: Long,
        val seconds: Int,
        val kind: Kind,
        val label: String,
        val number: String?,
    )

    /** What became of a call's recording. */
    enum class Status {
        RECORDED,
        IN_TRASH,
        DELETED,
        SKIPPED,
        TOO_SHORT,
        RECORDING_OFF,
        ASK_FIRST,
        NOT_RECORDED,
        NO_RECORDING,
        PENDING,
        NOT_CONNECTED,
        GREETING_HANGUP,
        GREETING_FAILED,
        TEST_CALL,
    }

    /**
     * OTHER takes any logged call that matches none of the named kinds.
     */
    enum class Kind { INCOMING, OUTGOING, MISSED, DECLINED, BLOCKED, VOICEMAIL, OTHER }
}
