package com.lormevan.jemrec.recordings

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

/**
 * What a save of one daemon recording has got to, kept (through [SavePlan.put]) until the daemon's copy
 * is deleted, so that a save cut off half-way is finished, not repeated, by the next reconcile.
 */
sealed interface SaveJournal {

    /** Where a written file is. */
    data class Place(val uri: Uri, val filePath: String?)

    /** One file of the plan: where it is, what it holds, and whether it was published ([done]). */
    data class Part(
        val place: Place,
        val name: String,
        val startMillis: Long,
        val incoming: Boolean,
        val seconds: Int,
        val phoneCall: Boolean,
        val message: Boolean,
        val done: Boolean,
        val callAt: Long,
        val part: Boolean,
    )

    /** The files of [recfile] being published, and the packet ranges the capture skipped. */
    data class Publishing(
        val recfile: String,
        val parts: List<Part>,
        val early: StoppedEarly.Early?,
        val skips: List<LongRange>,
    ) : SaveJournal

    companion object {
        fun toJson(journal: SaveJournal): String = when (journal) {
            is Publishing -> JSONObject()
                .put("recfile", journal.recfile)
                .put("parts", JSONArray(journal.parts.map { part ->
                    JSONObject()
                        .put("uri", part.place.uri.toString())
                        .put("path", part.place.filePath ?: JSONObject.NULL)
                        .put("name", part.name)
                        .put("start", part.startMillis)
                        .put("incoming", part.incoming)
                        .put("seconds", part.seconds)
                        .put("phoneCall", part.phoneCall)
                        .put("message", part.message)
                        .put("done", part.done)
                        .put("callAt", part.callAt)
                        .put("part", part.part)
                }))
                .put("early", journal.early?.let {
                    JSONObject().put("start", it.start).put("missed", it.missed)
                        .put("endedAt", it.endedAt).put("carried", it.carried)
                } ?: JSONObject.NULL)
                .put("skips", JSONArray(journal.skips.map { JSONArray(listOf(it.first, it.last)) }))
                .toString()
        }

        fun fromJson(text: String): SaveJournal? = runCatching {
            val o = JSONObject(text)
            val parts = o.getJSONArray("parts")
            val skips = o.getJSONArray("skips")
            Publishing(
                o.getString("recfile"),
                (0 until parts.length()).map { i ->
                    val p = parts.getJSONObject(i)
                    Part(
                        Place(Uri.parse(p.getString("uri")), if (p.isNull("path")) null else p.getString("path")),
                        p.getString("name"), p.getLong("start"), p.getBoolean("incoming"), p.getInt("seconds"),
                        p.getBoolean("phoneCall"), p.getBoolean("message"), p.getBoolean("done"),
                        p.getLong("callAt"), p.getBoolean("part"),
                    )
                },
                if (o.isNull("early")) null else o.getJSONObject("early").let {
                    StoppedEarly.Early(it.getLong("start"), it.getLong("missed"), it.getLong("endedAt"), it.getBoolean("carried"))
                },
                (0 until skips.length()).map { i -> skips.getJSONArray(i).let { it.getLong(0)..it.getLong(1) } },
            )
        }.getOrNull()
    }
}
