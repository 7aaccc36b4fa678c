package com.lormevan.jemrec.recordings

object RecordingMarks {
    /**
     * Start is a data class, so equal at and callAt compare equal.
     */
    object Starts {
        /** A start mark: [at], and [callAt] when it is known. */
        data class Start(
            val at: Long,
            val callAt: Long?,
        )
    }
}
