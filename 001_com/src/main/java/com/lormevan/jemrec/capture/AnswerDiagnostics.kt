package com.lormevan.jemrec.capture

/**
 * Whether this phone can answer calls at all.
 */
class AnswerDiagnostics {

    enum class Verdict { WORKS, LIKELY, FAILS, INCONCLUSIVE }

    /**
     * The quick check's readings, and what they mean together.
     */
    data class StageOne(
        val permissions: Boolean,
        val inCallMusic: Boolean,
        val screening: Boolean,
        val describe: String,
        val missing: String,
        val audioUnread: Boolean,
    ) {
        /** Whether a greeting can be played into a call. */
        val possible: Boolean get() = permissions && (inCallMusic || screening || audioUnread)

        /** Why it cannot. Null when it can. */
        val problem: String? get() = when {
            // The first matching line wins, so a missing "mute" permission is reported before
            // "calls". The list is comma-separated and is not trimmed, so "a, mute" would not
            // match here.
            !permissions && "mute" in missing.split(",") ->
                "This phone does not let the recorder mute your microphone, so a caller would " +
                    "hear the room."
            !permissions && "calls" in missing.split(",") ->
                "The recorder cannot tell when another app is in a call here, so it would never answer."
            !permissions -> "The recorder lacks a permission it needs here."
            // This is reached only when permissions are granted but no route exists. Without
            // permissions, the lines above have already answered.
            !possible ->
                "This phone has no way to play a greeting into a call: its audio setup has no in-call music output."
            else -> null
        }
    }
}
