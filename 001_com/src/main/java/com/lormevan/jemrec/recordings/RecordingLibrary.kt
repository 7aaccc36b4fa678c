package com.lormevan.jemrec.recordings

import android.content.ContentResolver
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.content.Context
import android.provider.MediaStore
import android.util.Log
import com.lormevan.jemrec.calls.AfterCall
import java.io.File
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * The JemRec library: the recordings in the phone's folder, in MediaStore and in the app's own files,
 * read and sorted in one place.
 */
object RecordingLibrary {

    /**
     * Tells listeners that the named recording arrived or went away, so they can read the library again.
     */
    private val _changed = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val changed = _changed.asSharedFlow()

    /**
     * tryEmit never suspends. With no collector the name is dropped, and once 16 names wait
     * unread, further names are dropped until collectors catch up.
     */
    fun announce(name: String) { _changed.tryEmit(name) }

    /**
     * The phone's own folder, and everything in it that takes I/O to know.
     *
     * [stored] and [storedTrashed] ask MediaStore only when first read; either is `null` when the query failed.
     */
    class Scan(
        val documents: List<FolderRecordings.Document>,
        val files: List<File>,
        val folderListed: Boolean,
        context: Context,
    ) {
        /**
         * The lazy queries below keep only the application context, not the one passed in.
         */
        private val app: Context = context.applicationContext

        /**
         * Runs at most once per Scan. A failure is logged and the null is cached, so the same Scan
         * never queries again.
         */
        val stored: List<Recording>? by lazy {
            runCatching {
                SavePlan.rows(app, SavePlan.inRecordingsFolder().also {
                    it.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, "date_modified DESC") // query: newest first
                }, false)
            }
                .onFailure { Log.w("JemRec", "recordings: MediaStore query failed", it) }.getOrNull()
        }

        val storedTrashed: List<Recording>? by lazy {
            runCatching {
                SavePlan.rows(app, SavePlan.inRecordingsFolder().also {
                    it.putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_ONLY)
                }, true)
            }
                .onFailure { Log.w("JemRec", "trash: MediaStore query failed", it) }
                .getOrNull()
        }
    }

    /**
     * The recordings that are not in the trash: MediaStore's, the folder's and the app's own files,
     * one per name, with what is known about their tags, kept, message and part status.
     */
    fun list(context: Context, scan: Scan, withCallers: Boolean): List<Recording> {
        // A failed MediaStore query counts as no MediaStore rows, so the list still shows the
        // folder and the app's files.
        val stored = scan.stored ?: emptyList()

        // the folder: everything not trashed, except empty files that hold nothing
        val fromFolder = scan.documents
            .filter { document ->
                document.trashed == null &&
                    !(document.sizeBytes == 0L && RecordingStore.holdsNothing(context, document.uri))
            }
            .map { document ->
                describe(context, document.name, document.uri, document.sizeBytes ?: 0L, document.modifiedMillis)
            }

        // the app's own files, less empty ones and tombstones
        val fromFiles = scan.files
            .filter { it.isFile && it.length() > 0L && TrashNames.parse(it.name) == null }
            .mapNotNull { file ->
                runCatching {
                    // If this throws for one file, that file is skipped rather than failing the
                    // whole list.
                    describe(context, file.name, uriOf(context, file), file.length(), file.lastModified())
                        .copy(filePath = file.absolutePath)
                }.getOrNull()
            }

        // distinctBy keeps the first of each name, so MediaStore rows win over folder documents,
        // and those win over the app's files. The sort runs after that, newest first, with equal
        // times ordered by name descending.
        val recordings = (stored + fromFolder + fromFiles)
            .filterNot { Waveforms.isBeingWritten(it.name) }
            .distinctBy { it.name }
            .sortedWith(compareByDescending<Recording> { it.modifiedMillis }.thenByDescending { it.name })

        // Reading the set, reading tags and writing the set back happen under one lock, so two
        // lists at once cannot overwrite each other's names.
        synchronized(TagsRead) {
            val read = TagsRead.readNames(context)
            val present = recordings.map { it.name }.toSet()
            val unread = recordings.filter { it.name !in read && it.parsedName != null }
            val results = unread.map { it.name to RecordingTags.read(context, it) }
            val facts = results.mapNotNull { (name, result) -> result.getOrNull()?.let { name to it } }
            val failed = results.count { it.second.isFailure }
            if (facts.isNotEmpty() || failed > 0) {
                TagsRead.note(context, facts, present)
                // For example, 5 unread with 1 failure logs "read 4 recording(s)".
                Log.i("JemRec", "tags: read ${unread.size - failed} recording(s), ${facts.size} with JemRec's tags, $failed to try again")
            }

            // names still present stay read, failed reads are tried again next time
            val nowRead = (read intersect present) +
                results.filter { it.second.isSuccess }.map { it.first } +
                TagsRead.newest(read - present) { it }.toSet()
            // Preferences are written only when the set changed, not on every list.
            if (nowRead != read) {
                context.getSharedPreferences("jemrec_tags_read", Context.MODE_PRIVATE)
                    .edit()
                    .putStringSet("names", nowRead)
                    .apply()
            }
        }

        val kept = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
            .getStringSet("kept_recordings", emptySet())?.toSet() ?: emptySet()
        val messages = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
            .getStringSet("message_recordings", emptySet())?.toSet() ?: emptySet()
        val parts = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
            .getStringSet("part_recordings", emptySet())?.toSet() ?: emptySet()

        // These marks only ever set flags to true; a name missing from a set leaves the recording
        // as it was.
        val marked = recordings
            .map { if (it.name in kept) it.copy(kept = true) else it }
            .map { if (it.name in messages) it.copy(message = true) else it }
            .map { if (it.name in parts) it.copy(part = true) else it }

        val placed = SavePlan.onto(context, marked)
        return if (withCallers) SavePlan.withCallers(context, placed)
        else SavePlan.withDirections(context, placed, emptyMap())
    }

    /**
     * Reads the recordings folder and the app's own recordings directory.
     */
    fun scan(context: Context): Scan {
        // A null listing means the folder could not be read; folderListed is then false and
        // documents is empty.
        val listed = listing(context)
        var documents = listed

        if (listed != null) {
            synchronized(SavePlan) {
                // In Honor's folder, recordings are renamed to the names Honor's Phone app uses,
                // unless that name is already taken.
                if (FileNames.inHonorFolder(context)) {
                    // Both old and new names are tracked here, so two recordings in one pass
                    // cannot be renamed to the same name.
                    val taken = listed.map { it.name }.toMutableSet()
                    var tidied = 0
                    var taken_ = 0
                    for (record in listed) {
                        if (record.trashed != null) continue
                        if (WaveformCache.writing.contains(record.name)) continue
                        val wanted = FileNames.honorRenamed(record.name) ?: continue
                        if (wanted in taken) { taken_++; continue }

                        // The target is used from here on because it may differ from wanted.
                        val target = SavePlan.rename(context, record.uri, wanted) ?: continue
                        TagsRead.renamed(context, record.name, target)
                        AfterCall.gone(context, record.name)
                        taken.remove(record.name)
                        taken.add(target)

                        tidied++
                    }

                    if (tidied != 0) {
                        Log.i("JemRec", "honor names: renamed $tidied recording(s) for Honor's Phone app, $taken_ left as they were: the name was taken")
                        // The folder is listed again so documents carry the new names. If this
                        // second listing fails, folderListed becomes false even though the first
                        // one worked.
                        documents = listing(context)
                    }
                }
            }
        }

        // A missing directory gives null, which becomes an empty list.
        val files = File(context.getExternalFilesDir(null), "recordings").listFiles()
            ?.sortedByDescending { it.lastModified() }
            ?: emptyList()

        return Scan(
            documents = documents ?: emptyList(),
            files = files,
            folderListed = documents != null,
            context,
        )
    }

    /**
     * The trashed recordings.
     *
     * MediaStore's trash comes first; trashed folder documents are added unless MediaStore already has
     * the same name and expiry, and the app's own tombstone files after them.
     */
    fun trashed(context: Context, scan: Scan): List<Recording> {
        val stored = scan.storedTrashed ?: emptyList()
        // Name and expiry are matched together, so a folder document with the same name but a
        // different expiry is kept.
        val venueStored = stored
            .mapTo(HashSet()) { it.name to it.expiresAtMillis }

        // the folder: whatever is held in the bin
        val trashed = scan.documents.mapNotNull { record ->
            val (name, expiresAt) = record.trashed ?: return@mapNotNull null
            describe(context, name, record.uri, record.sizeBytes ?: 0L, record.modifiedMillis)
                .copy(expiresAtMillis = expiresAt)
        }
            .filterNot { (it.name to it.expiresAtMillis) in venueStored }

        // Only folder documents are checked against MediaStore. Tombstone files are added without
        // any check for duplicates.
        val listed = stored + trashed + scan.files.mapNotNull { file ->
            val (name, expiresAt) = TrashNames.parse(file.name) ?: return@mapNotNull null
            runCatching {
                describe(context, name, uriOf(context, file), file.length(), file.lastModified())
                    .copy(
                        filePath = file.absolutePath,
                        expiresAtMillis = expiresAt,
                    )
            }.getOrNull()
        }

        // Latest expiry first, and recordings without an expiry last. Equal expiries are ordered
        // newest modified first.
        return SavePlan.withCallers(
            context,
            SavePlan.onto(
                context,
                listed.sortedWith(compareByDescending<Recording> { it.expiresAtMillis }.thenByDescending { it.modifiedMillis }),
            ),
        )
    }

    /**
     * Returns empty when no folder has been chosen, null after any failure (logged); only .ogg entries
     * are listed and rows without a name or id are skipped.
     */
    fun listing(context: Context): List<FolderRecordings.Document>? = runCatching {
        val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
        val chosen = prefs.getString("recordings_tree_uri", null)?.let { Uri.parse(it) } ?: return emptyList()

        val rootId = DocumentsContract.getTreeDocumentId(chosen)
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(chosen, rootId)
        val result = ArrayList<FolderRecordings.Document>()
        (context.contentResolver.query(
            childrenUri,
            arrayOf(
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_SIZE,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                DocumentsContract.Document.COLUMN_FLAGS,
            ), null, null, null,
        ) ?: error("the folder gave no listing")).use { cursor ->
            while (cursor.moveToNext()) {
                // Column indices follow the order of the projection above.
                val name = cursor.getString(1) ?: continue
                if (!name.endsWith(".ogg")) continue
                val id = cursor.getString(0) ?: continue
                val trashFlag = Build.VERSION.SDK_INT >= 37 &&
                    cursor.getInt(4) and 0x20000 != 0
                val uri  = DocumentsContract.buildDocumentUriUsingTree(chosen, id)
                val size = if (cursor.isNull(2)) null else cursor.getLong(2)
                val modified = cursor.getLong(3)

                // The display name may have lost the encoded name, so the document id is tried as well
                val stated = TrashNames.parse(name)
                    ?: TrashNames.parse(id.substringAfterLast('/', id.substringAfter(':')))
                    ?: if (trashFlag) Pair(TrashNames.ESCAPED.replace(name) { Uri.decode(it.value) }, null) else null
                result.add(FolderRecordings.Document(name, uri, size, modified, stated))
            }
        }
        result
    }.onFailure {
        Log.w("JemRec", "recordings: chosen folder query failed", it)
    }.getOrNull()

    /** The app's own [file] as a uri. */
    fun uriOf(context: Context, file: File): Uri = Uri.fromFile(file)

    /**
     * A recording as the list shows it, from its [name] and file: when it started (its start mark, else
     * its name, else the file's time), its direction, its length read from the Ogg stream, and its size.
     */
    fun describe(context: Context, name: String, uri: Uri, sizeBytes: Long, modifiedMillis: Long): Recording {
        val parsed = FileNames.parse(name)
        val start = RecordingMarks.Starts.of(context, name)
        val startedAt = start?.at ?: parsed?.startedAt ?: modifiedMillis
        val durationMillis = runCatching { lengthOf(context, uri) }.getOrDefault(0L)
        val seconds = durationMillis / 1000
        return Recording(
            name = name,
            uri = uri,
            whenLabel = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT)
                .format(java.util.Date(startedAt)),
            incoming = RecordingMarks.Incoming.of(context, name) ?: parsed?.incoming ?: true,
            durationLabel = if (seconds >= 60) "${seconds / 60}m ${seconds % 60}s" else "${seconds}s",
            sizeLabel = if (sizeBytes >= 1_000_000) "%.1f MB".format(sizeBytes / 1_000_000.0) else "${(sizeBytes + 999) / 1000} kB",
            caller = parsed?.caller,
            number = parsed?.number,
            durationMillis = durationMillis,
            startUtc = start?.at ?: parsed?.startedAt,
            callAt = start?.callAt,
            modifiedMillis = modifiedMillis,
        )
    }

    /** The length of an Ogg Opus recording: its last granule position less the pre-skip, at 48 kHz. */
    private fun lengthOf(context: Context, uri: Uri): Long {
        val input = context.contentResolver.openInputStream(uri) ?: return 0L
        return input.buffered().use { stream ->
            var preSkip = 0
            var last = 0L
            var first = true
            while (true) {
                val page = com.lormevan.jemrec.audio.OggPages.next(stream).page ?: break
                if (first && page.startsWith("OpusHead".toByteArray())) {
                    preSkip = (page.bytes[page.bodyStart + 10].toInt() and 0xff) or ((page.bytes[page.bodyStart + 11].toInt() and 0xff) shl 8)
                }
                first = false
                val granule = java.nio.ByteBuffer.wrap(page.bytes, 6, 8).order(java.nio.ByteOrder.LITTLE_ENDIAN).long
                if (granule > 0) last = granule
            }
            ((last - preSkip).coerceAtLeast(0L)) / 48
        }
    }
}
