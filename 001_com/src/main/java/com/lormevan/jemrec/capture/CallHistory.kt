package com.lormevan.jemrec.capture

import android.net.Uri

/**
 * Holds the call history row types; it keeps no state of its own.
 */
class CallHistory {
    /** One row of the call history list. */
    data class Call(
        val at: Long,
        val seconds: Int,
        val kind: Kind,
        /** Display name or number. */
        val label: String,
        /** The remote number, or null when the call didn't capture one. */
        val number: String?,
        /** The avatar shown on the row, or null when there is none. */
        val photo: Uri?,
        /** True when the caller is one of the starred phone contacts. */
        val favorite: Boolean,
        val recording: Recording?,
        val status: Status,
    )

    enum class Kind { INCOMING, OUTGOING, MISSED, DECLINED, BLOCKED, VOICEMAIL, OTHER }

    /**
     * The recording outcome shown for a row; each row carries exactly one value.
     */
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

    /** A call entry from the log. */
    data class Logged(
        val at: Long,
        val seconds: Int,
        val kind: Kind,
        val label: String,
        val number: String?,
    )
}
