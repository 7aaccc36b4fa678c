package com.lormevan.jemrec.recordings

/**
 * One recording file and the details read from its name.
 */
data class DaemonFile(
    val start: Long?,
    val incoming: Boolean,
    val message: Message?,
    val takenFromMs: Long?,
    val messenger: String?,
    val messengerIncoming: Boolean?,
    val missedMs: Long?,
    val joined: Boolean,
) {
    /** Patterns for the tags in recording file names. */
    companion object {
        /**
         * Group 1 holds digits, "none" or "fail".
         */
        @JvmField
        val MESSAGE_TAG = Regex("_msg(\\d+|none|fail)_")
        @JvmField
        val TAKEN_TAG = Regex("_from(\\d+)_")
        /**
         * Only matches as the final tag before ".dat".
         */
        @JvmField
        val JOINED_TAG = Regex("_joined_(?:in|out)\\.dat$")
        /**
         * Anchored to the name's start; the early digits must end at an underscore or the name's
         * end.
         */
        @JvmField
        val EARLY_TAG = Regex("^jemrec_rec_\\d+_early(\\d+)(?:_|$)")

        /** The start, then the direction ending a phone call's name, or an app call's "_voip-<app>" tag. */
        private val START = Regex("^jemrec_rec_(\\d+)")
        private val ENDING = Regex("(?:_(in|out))?(?:_voip-([^.]+))?\\.dat$")

        /** What a daemon recording's file name tells through its tags. */
        @JvmStatic
        fun parse(name: String): DaemonFile {
            val ending = ENDING.find(name)
            val direction = ending?.groupValues?.get(1)?.ifEmpty { null }
            val messenger = ending?.groupValues?.get(2)?.ifEmpty { null }
            val message = when (val tag = MESSAGE_TAG.find(name)?.groupValues?.get(1)) {
                null -> null
                "none" -> Message.None
                "fail" -> Message.Failed
                else -> Message.Starts(tag.toLong())
            }
            return DaemonFile(
                start = START.find(name)?.groupValues?.get(1)?.toLongOrNull(),
                incoming = direction == "in",
                message = message,
                takenFromMs = TAKEN_TAG.find(name)?.groupValues?.get(1)?.toLong(),
                messenger = messenger,
                messengerIncoming = if (messenger == null || direction == null) null else direction == "in",
                missedMs = EARLY_TAG.find(name)?.groupValues?.get(1)?.toLong(),
                joined = JOINED_TAG.containsMatchIn(name),
            )
        }
    }

    /**
     * What the recording's `_msg…_` tag says about the message:
     * - [Starts] : the message began at this many ms into the recording.
     * - [None]   : tagged as having no message.
     * - [Failed] : tagged as failed.
     * - null (in [message]) : untagged.
     */
    sealed interface Message {
        data class Starts(val ms: Long) : Message
        data object None : Message
        data object Failed : Message
    }
}
