/*
 * Groups the data types a save plan works with: who the call was with and its length (Who), how a
 * recording is cut into parts (Cut), the outcome for a finished call as a closed Decision
 * hierarchy, and the settings that steer it.
 */
package com.lormevan.jemrec.recordings

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.ContactsContract
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.core.content.edit

class SavePlan {

    /** The save journal, one entry per daemon recording; callers lock on this object around a read and write. */
    companion object {
        private const val JOURNAL = "jemrec_save_journal"

        /** Writes [journal] as what the save of [recfile] has got to. */
        fun put(context: Context, recfile: String, journal: SaveJournal) {
            context.getSharedPreferences(JOURNAL, Context.MODE_PRIVATE).edit(commit = true) {
                putString(recfile, SaveJournal.toJson(journal))
            }
        }

        /** What the save of [recfile] has got to, or null when it is not journaled. */
        fun of(context: Context, recfile: String): SaveJournal? =
            context.getSharedPreferences(JOURNAL, Context.MODE_PRIVATE).getString(recfile, null)
                ?.let { SaveJournal.fromJson(it) }

        /** The query arguments for MediaStore's Recordings/JemRec folder. */
        fun inRecordingsFolder(): Bundle = Bundle().apply {
            putString(ContentResolver.QUERY_ARG_SQL_SELECTION, "relative_path LIKE ?")
            putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, arrayOf(Environment.DIRECTORY_RECORDINGS + "/JemRec%"))
        }

        /** MediaStore's recordings for [args]; [trashed] ones carry when they expire. */
        fun rows(context: Context, args: Bundle, trashed: Boolean): List<Recording> {
            val collection = MediaStore.Audio.Media.getContentUri("external_primary")
            val columns = arrayOf("_id", "_display_name", "_size", "date_modified", "date_expires")
            return context.contentResolver.query(collection, columns, args, null)!!.use { c ->
                buildList {
                    while (c.moveToNext()) {
                        val name = c.getString(1) ?: continue
                        val recording = RecordingLibrary.describe(
                            context, name, ContentUris.withAppendedId(collection, c.getLong(0)),
                            c.getLong(2), c.getLong(3) * 1000,
                        )
                        add(if (trashed && !c.isNull(4)) recording.copy(expiresAtMillis = c.getLong(4) * 1000) else recording)
                    }
                }
            }
        }

        /** The facts JemRec's tags gave, put onto [recordings]. */
        fun onto(context: Context, recordings: List<Recording>): List<Recording> = recordings.map { r ->
            val facts = TagsRead.facts(context, r.name) ?: return@map r
            r.copy(
                incoming = facts.incoming ?: r.incoming,
                caller = facts.caller ?: r.caller,
                startUtc = facts.startedAt ?: r.startUtc,
                callAt = facts.callAt ?: r.callAt,
                kept = r.kept || facts.kept,
                message = r.message || facts.message,
                part = r.part || facts.part,
            )
        }

        /** [recordings] with each known direction of [directions] (by name) put on. */
        fun withDirections(context: Context, recordings: List<Recording>, directions: Map<String, Boolean>): List<Recording> =
            recordings.map { r -> directions[r.name]?.let { r.copy(incoming = it) } ?: r }

        /** [recordings] with the names of the contacts their numbers belong to, where contacts can be read. */
        fun withCallers(context: Context, recordings: List<Recording>): List<Recording> {
            if (context.checkSelfPermission(android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                return withDirections(context, recordings, emptyMap())
            }
            val names = HashMap<String, String?>()
            return recordings.map { r ->
                val number = r.number ?: return@map r
                if (r.caller != null && r.caller != number) return@map r
                val name = names.getOrPut(number) {
                    runCatching {
                        context.contentResolver.query(
                            Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                            arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null,
                        )?.use { if (it.moveToFirst()) it.getString(0) else null }
                    }.getOrNull()
                }
                if (name != null) r.copy(caller = name) else r
            }
        }

        /** Renames the document at [uri] to [wanted]; the name it got, or null when it could not. */
        fun rename(context: Context, uri: Uri, wanted: String): String? = runCatching {
            val renamed = DocumentsContract.renameDocument(context.contentResolver, uri, wanted) ?: uri
            RecordingStore.nameOf(context, renamed) ?: wanted
        }.getOrNull()

        /** Forgets the journal of [recfile], once its daemon copy is gone. */
        fun done(context: Context, recfile: String) {
            context.getSharedPreferences(JOURNAL, Context.MODE_PRIVATE).edit(commit = true) { remove(recfile) }
        }
    }

    class Who(
        val party: FileNames.Party,
        val contactIds: List<Long>,
        val seconds: Int,
        val loggedAt: Long?,
    )

    class Cut(
        val parts: List<RecordingSaver.Part>,
        val message: Boolean,
        val clockOffset: Long?,
        val orWhole: RecordingSaver.Part?,
        val notKept: Int,
        val fromFirst: Boolean,
    )

    /**
     * How the after-call reaction treats one kind of outcome for [collector]: what is logged and how,
     * whether the notice shows, whether missed calls are looked for, what the user is told, whether an
     * empty call is noted, and what happens to the failure count (see AfterSave.Row's defaults bits).
     */
    fun row(kind: AfterSave.Kind, collector: AfterSave.Collector): AfterSave.Row = when (kind) {
        AfterSave.Kind.SAVED -> AfterSave.Row({ n: String -> collector.tag + ": saved " + FileNames.forLog(n) }, null, AfterSave.Failing.CLEAR, 2 or 16 or 32)
        AfterSave.Kind.EMPTY -> AfterSave.Row({ n: String -> collector.tag + ": no audio in $n" }, AfterSave.Tell.NO_AUDIO, AfterSave.Failing.CLEAR, 4)
        AfterSave.Kind.GONE -> AfterSave.Row({ n: String -> collector.tag + ": $n is gone from the recorder" }, null, AfterSave.Failing.LEAVE, 4 or 8 or 16 or 32 or 64)
        AfterSave.Kind.BUSY -> AfterSave.Row({ n: String -> collector.tag + ": the recorder is busy; $n is saved later" }, null, AfterSave.Failing.LEAVE, 2 or 4 or 8 or 16 or 32 or 64)
        AfterSave.Kind.SKIPPED, AfterSave.Kind.NOT_ANSWERED, AfterSave.Kind.GREETING_HANG_UP ->
            AfterSave.Row({ n: String -> collector.tag + ": $n not kept (" + kind.name.lowercase() + ")" }, null, AfterSave.Failing.CLEAR, 2 or 4 or 8 or 16 or 32)
        AfterSave.Kind.GREETING_FAILED -> AfterSave.Row({ n: String -> collector.tag + ": the greeting failed in $n" }, AfterSave.Tell.GREETING_FAILED, AfterSave.Failing.CLEAR, 4 or 8 or 32)
        AfterSave.Kind.FAILED -> AfterSave.Row({ n: String -> collector.tag + ": $n could not be saved" }, AfterSave.Tell.REASON, AfterSave.Failing.COUNT, 4 or 8 or 32)
    }

    /** What is done with a finished call's recording. */
    sealed interface Decision

    data class NotAnswered(val start: Long, val incoming: Boolean) : Decision

    data class LeaveOut(val leftOut: List<LeftOut>) : Decision

    data class LeftOut(val start: Long, val incoming: Boolean, val seconds: Int, val callAt: Long)

    enum class Drop { DUPLICATE, GREETING_HANG_UP, GREETING_FAILED }

    /**
     * Unlike LeaveOut, Save keeps some parts while still listing the calls it left out.
     */
    data class Save(val parts: List<RecordingSaver.Part>, val leftOut: List<LeftOut>) : Decision

    class Settings(
        val format: FileNames.Format,
        val ruled: Boolean,
        val keeps: (List<Long>) -> Boolean,
    )
}
