package com.lormevan.jemrec.recordings

import android.content.Context
import androidx.core.content.edit

object RecordingMarks {
    /** Whether each recording was of an incoming call, by name ("jemrec_marks", "in:" and "out:"). */
    object Incoming {
        /** Notes [marks] and forgets the names in [gone]. */
        fun note(context: Context, marks: Map<String, Boolean>, gone: Set<String>) = synchronized(RecordingMarks) {
            val prefs = context.getSharedPreferences("jemrec_marks", Context.MODE_PRIVATE)
            prefs.edit {
                for (name in gone) remove("in:$name")
                for ((name, incoming) in marks) putBoolean("in:$name", incoming)
            }
        }

        /** The noted direction of [name], or null. */
        fun of(context: Context, name: String): Boolean? {
            val prefs = context.getSharedPreferences("jemrec_marks", Context.MODE_PRIVATE)
            return if (prefs.contains("in:$name")) prefs.getBoolean("in:$name", false) else null
        }
    }

    /**
     * Start is a data class, so equal at and callAt compare equal.
     */
    object Starts {
        /** A start mark: [at], and [callAt] when it is known. */
        data class Start(
            val at: Long,
            val callAt: Long?,
        )

        /** Notes [marks] and forgets the names in [gone]. */
        fun note(context: Context, marks: Map<String, Start>, gone: Set<String>) = synchronized(RecordingMarks) {
            val prefs = context.getSharedPreferences("jemrec_marks", Context.MODE_PRIVATE)
            prefs.edit {
                for (name in gone) remove("start:$name")
                for ((name, start) in marks) putString("start:$name", "${start.at}:${start.callAt ?: -1L}")
            }
        }

        /** The noted start of [name], or null. */
        fun of(context: Context, name: String): Start? =
            context.getSharedPreferences("jemrec_marks", Context.MODE_PRIVATE).getString("start:$name", null)
                ?.split(':')?.let { Start(it[0].toLong(), it[1].toLong().takeIf { at -> at >= 0L }) }
    }

    /** A set of names under [key] in the "jemrec" preferences, as RecordingLibrary reads it. */
    open class Marked(private val key: String) {
        /** Adds [names] to the set and takes out [gone]. */
        fun mark(context: Context, names: List<String>, gone: Set<String>) = synchronized(RecordingMarks) {
            val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
            val now = (prefs.getStringSet(key, emptySet()) ?: emptySet()) - gone + names
            prefs.edit { putStringSet(key, now) }
        }
    }

    /** Recordings that hold an answering machine message. */
    object Messages : Marked("message_recordings")

    /** Recordings that are a part of a call. */
    object Parts : Marked("part_recordings")
}
