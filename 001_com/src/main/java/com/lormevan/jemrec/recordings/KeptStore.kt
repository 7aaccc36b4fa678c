package com.lormevan.jemrec.recordings

import android.content.Context
import androidx.core.content.edit

/** The recordings kept from auto-delete, by name, in the "jemrec" preferences ("kept_recordings"). */
object KeptStore {
    /** Marks [names] kept, or no longer kept. */
    fun set(context: Context, names: List<String>, kept: Boolean) {
        synchronized(RecordingTags.keeping) {
            val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
            val now = prefs.getStringSet("kept_recordings", emptySet())?.toMutableSet() ?: mutableSetOf()
            if (kept) now.addAll(names) else now.removeAll(names.toSet())
            prefs.edit(commit = true) { putStringSet("kept_recordings", now) }
        }
    }
}
