package com.lormevan.jemrec.recordings

import android.content.Context
import androidx.core.content.edit
import org.json.JSONObject

/**
 * Which recordings' tags have been read ("jemrec_tags_read": "names"), and what JemRec's tags said for
 * each ("facts:" + name), so a file is opened for its tags once.
 */
object TagsRead {
    private const val PREFS = "jemrec_tags_read"

    /** How many names of recordings no longer present are still remembered. */
    private const val KEPT_GONE = 200

    fun readNames(context: Context): Set<String> =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet("names", emptySet())?.toSet() ?: emptySet()

    /** Keeps the [facts] read, and forgets the facts of names no longer [present]. */
    fun note(context: Context, facts: List<Pair<String, RecordingTags.Facts?>>, present: Set<String>) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit {
            for (key in prefs.all.keys) {
                if (key.startsWith("facts:") && key.removePrefix("facts:") !in present) remove(key)
            }
            for ((name, f) in facts) {
                if (f == null) continue
                putString("facts:$name", JSONObject()
                    .put("message", f.message).put("incoming", f.incoming ?: JSONObject.NULL)
                    .put("caller", f.caller ?: JSONObject.NULL).put("kept", f.kept)
                    .put("startedAt", f.startedAt ?: JSONObject.NULL).put("part", f.part)
                    .put("callAt", f.callAt ?: JSONObject.NULL).toString())
            }
        }
    }

    /** What the tags of [name] said, when they were read and were JemRec's. */
    fun facts(context: Context, name: String): RecordingTags.Facts? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("facts:$name", null)?.let {
            runCatching {
                val o = JSONObject(it)
                RecordingTags.Facts(
                    o.getBoolean("message"), if (o.isNull("incoming")) null else o.getBoolean("incoming"),
                    if (o.isNull("caller")) null else o.getString("caller"), o.getBoolean("kept"),
                    if (o.isNull("startedAt")) null else o.getLong("startedAt"), o.getBoolean("part"),
                    if (o.isNull("callAt")) null else o.getLong("callAt"),
                )
            }.getOrNull()
        }

    /** Of [gone] names, the newest [KEPT_GONE] by [startOf]'s sort (names start with their date). */
    fun newest(gone: Set<String>, startOf: (String) -> String): List<String> =
        gone.sortedByDescending(startOf).take(KEPT_GONE)

    /** A recording renamed from [from] to [to] keeps what was read of it. */
    fun renamed(context: Context, from: String, to: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val names = readNames(context)
        prefs.edit {
            if (from in names) putStringSet("names", names - from + to)
            prefs.getString("facts:$from", null)?.let { putString("facts:$to", it); remove("facts:$from") }
        }
    }
}
