package com.lormevan.jemrec.recorder

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Carries out the wish to keep the pairing or to put it back.
 *
 * The wish is kept in the preferences until the recorder has agreed to it, so
 * a wish that could not be sent yet is not lost. A refusal is remembered as
 * well.
 */
object KeepPaired {

    // Whether the question has been asked, and the wish that has not been carried out yet.
    private const val ASKED = "keep_paired_asked"
    private const val WISH = "keep_paired_wish"

    // Set when the recorder refused the wish that is still waiting.
    private const val REFUSED = "keep_paired_refused"

    // One carrying-out at a time.
    val sending = Mutex()

    // Sends the wish to the recorder; true when done, false when refused, null when there was no answer.
    val recorder: suspend (Context, Boolean) -> Boolean? = { context, keep ->
        withContext(Dispatchers.IO) { DaemonClient.keepPaired(context, keep) }
    }

    enum class Outcome { DONE, WAITING, REFUSED }

    /** The wish that has not been carried out yet, or null when there is none. */
    fun waiting(context: Context): Boolean? {
        val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
        // A stored false is a real wish, to put the pairing back, so only an absent key means no
        // wish; getBoolean's default alone could not tell the two apart.
        return if (prefs.contains(WISH)) prefs.getBoolean(WISH, false) else null
    }

    /**
     * Carries out the wish that has not been carried out yet, or does nothing
     * when there is none. Sends one ask; when it goes unanswered the wish is
     * kept for the next time.
     *
     * The wish is forgotten only when the recorder agreed and the wish is still
     * the one that was sent; a wish changed in the meantime stays waiting.
     */
    suspend fun carryOut(context: Context): Outcome = sending.withLock {
        // With no wish waiting, the recorder is not asked at all.
        val keep = waiting(context) ?: return@withLock Outcome.DONE
        val done = recorder(context, keep)
        Log.i("JemRec", "keep paired: ${if (keep) "keep" else "put back"} -> ${done ?: "no answer"}")
        // No answer changes nothing stored: the wish and any earlier refusal stay as they were.
        if (done == null) return@withLock Outcome.WAITING
        val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
        if (!done) {
            // Refused: remembered only if the wish has not changed since it was sent.
            if (waiting(context) == keep) prefs.edit { putBoolean(REFUSED, true) }
            return@withLock Outcome.REFUSED
        }
        prefs.edit {
            remove(REFUSED)
            // Forget the wish only if what was carried out is still the wish
            // asked for. If it has changed since, the newer wish stays waiting.
            if (prefs.contains(WISH) && prefs.getBoolean(WISH, false) == keep) remove(WISH)
        }
        // WAITING here means a different wish was stored while this one was being sent; the caller
        // can carry that one out next.
        if (waiting(context) == null) Outcome.DONE else Outcome.WAITING
    }

    /**
     * Starts over: forgets that the question was asked and any refusal, wishes
     * the pairing put back, and carries that out.
     */
    suspend fun forget(context: Context) {
        val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
        prefs.edit {
            remove(ASKED)
            remove(REFUSED)
            // False is the wish to put the pairing back. It is stored before sending, so it
            // survives if the send goes unanswered. carryOut takes the lock, so this waits for any
            // send already under way.
            putBoolean(WISH, false)
        }
        carryOut(context)
    }
}
