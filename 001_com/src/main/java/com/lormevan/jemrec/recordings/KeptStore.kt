package com.lormevan.jemrec.recordings

import android.content.Context
import androidx.core.content.edit

/** Which recordings the user keeps ("kept_recordings"): kept ones are spared by auto-delete. */
object KeptStore {
    /** Marks [names] as kept, or not; under the lock the keep-mark rewrites of the files take. */
    fun set(context: Context, names: List<String>, kept: Boolean) = synchronized(RecordingTags.keeping) {
        val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
        val now = prefs.getStringSet("kept_recordings", emptySet())?.toSet() ?: emptySet()
        prefs.edit { putStringSet("kept_recordings", if (kept) now + names else now - names.toSet()) }
    }
}
