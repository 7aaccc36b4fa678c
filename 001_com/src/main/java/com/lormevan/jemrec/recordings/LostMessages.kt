package com.lormevan.jemrec.recordings

import android.content.Context
import android.content.SharedPreferences

/**
 * Lost-message notes in the `jemrec` SharedPreferences (name-free — greeting times
 * and call times only). The prefs methods are synchronized so concurrent callers
 * can't lose a note mid-rewrite.
 * Entries: "<unix ms>:<call at>:<t|m>[:n]" — call at -1 = unknown, t marks a test,
 * :n marks a note that is not counted. Pruned to a week on every write.
 */
object LostMessages {

    /**
     * note and used both lock this object, so one call's read-modify-write can't overwrite the
     * other's.
     */
    @Synchronized
    fun note(context: Context, lost: Lost) {
        val now = System.currentTimeMillis()
        // Entries with an unreadable time count as 0 and are dropped with the expired ones. The
        // cutoff is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms before now.
        val kept = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
            .getStringSet("lost_messages", emptySet()).orEmpty()
            .filter { entry -> (entry.substringBefore(':').toLongOrNull() ?: 0L) > now - 7 * 24 * 60 * 60 * 1000L }
        // Example: greeting 5000, no call time, not a test, not counted gives "5000:-1:m:n".
        val entry = "${lost.greetingAt}:${lost.callAt ?: -1L}:${if (lost.test) "t" else "m"}" +
            if (lost.counted) "" else ":n"
        // A new set is written instead of changing the returned one, and an identical entry
        // collapses into one.
        context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit()
            .putStringSet("lost_messages", kept.toSet() + entry).apply()
    }

    /** Drops the notes stored for this note's greeting time. */
    @Synchronized
    fun used(context: Context, lost: Lost) {
        val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
        val stored = prefs.getStringSet("lost_messages", emptySet()).orEmpty()
        // Matches on greeting time alone, so every entry with that time goes, whatever its call
        // time or flags.
        val rest = stored.filter { entry -> entry.substringBefore(':').toLongOrNull() != lost.greetingAt }
        // Skips the write when no entry matched.
        if (rest.size != stored.size) prefs.edit().putStringSet("lost_messages", rest.toSet()).apply()
    }

    data class Lost(val greetingAt: Long, val callAt: Long?, val test: Boolean, val counted: Boolean)

    /**
     * The note belonging to a recording starting at [fileFrom]: the file must start
     * no later than the note's greeting and no earlier than its call (or, with no
     * call time, a minute before the greeting). Of the candidates, the one whose
     * greeting comes soonest after the file start wins.
     */
    @JvmStatic
    fun of(notes: List<Lost>, fileFrom: Long, usedForParts: Collection<Long>): Lost? =
        notes
            .filter { fileFrom <= it.greetingAt && fileFrom >= (it.callAt ?: (it.greetingAt - 60_000L)) }
            // skip notes already credited to a part: a credit after the file start
            // and at or before the note's greeting covers it
            .filterNot { note -> usedForParts.any { it <= note.greetingAt && fileFrom + 1 <= it } }
            .minByOrNull { it.greetingAt - fileFrom }
}
