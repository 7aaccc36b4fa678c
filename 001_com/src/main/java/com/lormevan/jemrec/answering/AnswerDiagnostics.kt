package com.lormevan.jemrec.answering

import android.content.Context
import androidx.core.content.edit

/** Self-test state, stage-one findings and per-call-type results of the answering machine. */
object AnswerDiagnostics {

    /** A stage-one result, read back from preferences. */
    data class StageOne(
        val permissions: Boolean,
        val inCallMusic: Boolean,
        val screening: Boolean,
        /** The device, as maker, model and Android API level. */
        val describe: String,
        /** Comma-separated names of the missing permissions. */
        val missing: String,
        /** The audio setup could not be read. */
        val audioUnread: Boolean
    ) {
        /** Whether a greeting can be played into a call here. */
        val possible: Boolean
            get() = permissions && (inCallMusic || screening || audioUnread)

        /** Why answering cannot work here, or null when it can. */
        val problem: String? get() = when {
            !permissions -> when {
                "mute" in missing.split(',') ->
                    "This phone does not let the recorder mute your microphone, so a caller " +
                            "would hear the room."
                "calls" in missing.split(',') ->
                    "The recorder cannot tell when another app is in a call here, so it " +
                            "would never answer."
                else -> "The recorder lacks a permission it needs here."
            }
            possible -> null
            else -> "This phone has no way to play a greeting into a call: its audio setup " +
                    "has no in-call music output."
        }
    }

    /** A self-test in progress: armed until its call, or asking about a call type. */
    sealed interface PendingTest {
        data class Armed(val incoming: Boolean, val until: Long) : PendingTest
        data class Asking(val callType: String) : PendingTest
    }

    /** The outcome recorded for a call type. */
    enum class Verdict { WORKS, LIKELY, FAILS, INCONCLUSIVE }

    enum class Cleared { VOLTE, ROUTES }

    private const val PREFS = "jemrec"

    // Preference keys owned by the answering diagnostics.
    private const val K_RESULT = "answer_result_"
    private const val K_MIXER_DENIED_PREFIX = "answer_mixer_"
    private const val K_TEST = "answer_test"
    private const val K_CLEARED = "answer_cleared_by_update"
    private const val K_STAGE_ONE = "answer_stage_one"

    /** Records the verdict for a call type, and whether the mixer was denied for it. */
    fun record(context: Context, callType: String, verdict: Verdict, mixerDeniedCap: Boolean?) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
            putString(K_RESULT + callType, verdict.name)
            remove(K_CLEARED)
            if (mixerDeniedCap == true) putBoolean(K_MIXER_DENIED_PREFIX + callType, true)
            else if (mixerDeniedCap == false) remove(K_MIXER_DENIED_PREFIX + callType)
        }

    /** The result, mixer and self-test keys currently stored. */
    internal fun resultKeys(context: Context): List<String> = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .all.keys.filter { it.startsWith(K_RESULT) || it.startsWith(K_MIXER_DENIED_PREFIX) || it == K_TEST }

    fun mixerTypes(context: Context): Set<String> = context
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE).all.keys
        .filter { it.startsWith(K_MIXER_DENIED_PREFIX) }
        .map { it.removePrefix(K_MIXER_DENIED_PREFIX) }.toSet()

    /** The verdict stored for each call type; unreadable entries are skipped. */
    fun results(context: Context): Map<String, Verdict> {
        AnsweringMachine.settleUpdates(context)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.all.entries
            .filter { it.key.startsWith(K_RESULT) }
            .mapNotNull { (key, raw) ->
                runCatching {
                    key.removePrefix(K_RESULT) to Verdict.valueOf(raw as String)
                }.getOrNull()
            }
            .toMap()
    }

    /** The self-test in progress, stored as "armed <incoming> <until>" or "asking <call type>". */
    fun pendingTest(context: Context): PendingTest? {
        AnsweringMachine.settleUpdates(context)
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(K_TEST, null) ?: return null
        val parts = raw.split(' ')
        return when (parts.firstOrNull()) {
            "armed" -> parts.getOrNull(2)?.toLongOrNull()?.let { PendingTest.Armed(parts[1] == "1", it) }
            "asking" -> parts.drop(1).joinToString(" ").takeIf { it.isNotEmpty() }?.let { PendingTest.Asking(it) }
            else -> null
        }
    }

    /** Stores an armed self-test, identified by [nonce]. */
    @Synchronized
    fun noteTestArmed(context: Context, incoming: Boolean, nonce: Long) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
            putString(K_TEST, "armed ${if (incoming) 1 else 0} $nonce")
        }
    }

    /**
     * Ends the armed test if it is the one identified by [nonce], moving it on to asking about
     * [callType] when one is given. Returns whether the armed test was this one.
     */
    fun takeArmedTest(nonce: Long, context: Context, callType: String?): Boolean = synchronized(this) {
        val pending = pendingTest(context) as? PendingTest.Armed
        if (pending == null || pending.until != nonce) return false
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
            if (callType == null) remove(K_TEST)
            else putString(K_TEST, "asking $callType")
        }
        true
    }

    /** Clears a test that is asking about [callType]; returns whether there was one. */
    fun takeQuestion(context: Context, callType: String): Boolean = synchronized(this) {
        if (pendingTest(context) != PendingTest.Asking(callType)) return false
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit { remove(K_TEST) }
        true
    }

    fun stageOne(context: Context): StageOne? {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(K_STAGE_ONE, null) ?: return null
        val map = raw.split(' ').filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
        return stageOne(map)
    }

    fun stageOne(values: Map<String, String?>): StageOne {
        val permissions = values["perms"] == ""
        return StageOne(
            permissions = permissions,
            inCallMusic = values["incallmusic"] == "1",
            screening = values["screening"] == "1",
            describe = listOfNotNull(
                values["maker"],
                values["model"],
                values[""]?.let { "($it)" },
                values["sdk"]?.let { "Android API $it" }
            ).joinToString(" "),
            missing = values["perms"]?.takeIf(String::isNotEmpty).orEmpty(),
            // An in-call music value of -1 means the audio setup could not be read.
            audioUnread = values["incallmusic"] == "-1"
        )
    }
}
