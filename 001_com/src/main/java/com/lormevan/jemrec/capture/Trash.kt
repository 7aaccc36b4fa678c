package com.lormevan.jemrec.capture

import android.content.ContentValues
import android.content.Context
import android.content.IntentSender
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import com.lormevan.jemrec.recordings.BulkDeleteResult
import com.lormevan.jemrec.recordings.DeleteResult
import com.lormevan.jemrec.recordings.FileNames
import com.lormevan.jemrec.recordings.Recording
import java.io.File
import java.io.IOException
import kotlin.text.Regex

object Trash {
    /** The percent-escapes [nameFor] writes into a hidden name and [parse] undoes. */
    val ESCAPED = Regex("%40|%25")

    /**
     * The hidden name for [originalName] expiring at [expiresAtMillis]: the `.trashed-` marker,
     * the expiry in whole seconds, a `-`, then [originalName] with `%` and `@` percent-encoded.
     */
    internal fun nameFor(expiresAtMillis: Long, originalName: String): String {
        // Escape `%` before `@`, or the `%` in a fresh `%40` would be escaped again to `%2540`;
        // "a@b%c" becomes "a%40b%25c".
        val encoded = originalName.replace("%", "%25").replace("@", "%40")
        // The expiry drops its milliseconds: 1_700_000_000_123 is written as 1700000000, which
        // parse reads back as 1_700_000_000_000.
        return ".trashed-${expiresAtMillis / 1000}-$encoded"
    }

    /**
     * The original name and expiry epoch millis a trash-marked [fileName] holds, or null for any
     * other name.
     */
    internal fun parse(fileName: String): Pair<String, Long>? {
        if (!fileName.startsWith(".trashed-")) return null
        val rest = fileName.removePrefix(".trashed-")
        // Only the first `-` ends the expiry, so the original name may itself hold dashes; with no
        // dash the expiry is empty and the name is rejected.
        val expiry = rest.substringBefore('-', "").toLongOrNull() ?: return null
        val encoded = rest.substringAfter('-', "").ifEmpty { null } ?: return null
        // One pass undoes both escapes, so "%2540" comes back as "%40", not "@", mirroring the
        // order of the encoding.
        val original = encoded.replace(ESCAPED) { m -> if (m.value == "%40") "@" else "%" }
        return original to expiry * 1000
    }

    /**
     * Soft-deletes a recording, to be purged 30 days from now: a file on disk or a document is
     * renamed to its hidden [nameFor] name, a MediaStore row gets its trashed flag set.
     *
     * A file that is already gone counts as deleted.
     */
    fun trash(context: Context, uri: Uri, filePath: String?, fileName: String): DeleteResult {
        // 30 days from now
        val expiresAtMillis = System.currentTimeMillis() + 2_592_000_000L
        return if (filePath != null) {
            val file = File(filePath)
            // The hidden name is built from fileName, not from the file's own name; a file that no
            // longer exists counts as Deleted.
            if (!file.exists() || file.renameTo(File(file.parentFile, nameFor(expiresAtMillis, fileName)))) {
                DeleteResult.Deleted.INSTANCE
            } else {
                DeleteResult.Failed(IOException("could not move $filePath to the trash"))
            }
        } else if (uri.authority == MediaStore.AUTHORITY) {
            // A MediaStore row keeps its name, and expiresAtMillis is not used here.
            setTrashed(context, listOf(uri), trashed = true)
        } else {
            renameDocument(context, uri, nameFor(expiresAtMillis, fileName))
        }
    }

    /**
     * Takes [recording] back out of the trash under its original name: a file is renamed back,
     * a MediaStore row has its trashed flag cleared, a document is renamed back.
     *
     * @return the restore's outcome.
     */
    fun restore(context: Context, recording: Recording): DeleteResult {
        val uri = recording.uri
        val originalName = recording.name
        val path = recording.filePath
        return if (path != null) {
            val file = File(path)
            // Unlike trash, a missing file here is Failed, since renameTo fails on it.
            if (file.renameTo(File(file.parentFile, originalName))) {
                DeleteResult.Deleted.INSTANCE
            } else {
                DeleteResult.Failed(IOException("could not restore $path"))
            }
        } else if (uri.authority == MediaStore.AUTHORITY) {
            setTrashed(context, listOf(uri), trashed = false)
        } else {
            // Not a MediaStore row: a document, renamed back to its original name.
            renameDocument(context, uri, originalName)
        }
    }

    /**
     * Renames [uri] to [displayName] through its document provider; [DeleteResult.Failed] when
     * the provider throws or returns no document.
     */
    fun renameDocument(context: Context, uri: Uri, displayName: String): DeleteResult = runCatching {
        if (DocumentsContract.renameDocument(context.contentResolver, uri, displayName) != null) {
            DeleteResult.Deleted.INSTANCE
        } else {
            DeleteResult.Failed(IOException("the folder would not rename $uri"))
        }
    }.getOrElse { DeleteResult.Failed(it) }

    /**
     * Sets the trashed flag on [uris] to [trashed]; [DeleteResult.NeedsConsent] when the user
     * has to allow the change first -- see [consent].
     */
    fun setTrashed(context: Context, uris: List<Uri>, trashed: Boolean): DeleteResult = runCatching {
        val values = ContentValues().apply { put(MediaStore.Files.FileColumns.IS_TRASHED, if (trashed) 1 else 0) }
        // Match trashed rows too, so an already-trashed row can be updated.
        val matchTrashed = Bundle().apply {
            putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_INCLUDE)
        }
        // Counts add up over all uris, so a single changed row is reported as Deleted even when
        // others changed none.
        val changed = uris.sumOf { context.contentResolver.update(it, values, matchTrashed) }
        if (changed > 0) {
            DeleteResult.Deleted.INSTANCE
        } else {
            DeleteResult.Failed(IOException("MediaStore changed no rows for $uris"))
        }
    }.recoverCatching { error ->
        if (error is SecurityException) {
            Log.i("JemRec", "trash: need the user's consent for $uris")
            // The request covers every one of uris, including any this loop already changed.
            val intentSender = consent(context, uris, trashed)
            if (intentSender != null) {
                DeleteResult.NeedsConsent(intentSender)
            } else {
                DeleteResult.Failed(error)
            }
        } else {
            DeleteResult.Failed(error)
        }
    }.getOrElse { DeleteResult.Failed(it) }

    /**
     * Applies [apply] to each of [recordings], counting what was done and what failed; the
     * recordings that need the user's consent share one consent request.
     */
    fun inBulk(
        context: Context,
        recordings: List<Recording>,
        trashed: Boolean,
        apply: (Recording) -> DeleteResult,
    ): BulkDeleteResult {
        var done = 0
        var failed = 0
        val consentUris = mutableListOf<Uri>()
        for (recording in recordings) {
            when (val result = apply(recording)) {
                is DeleteResult.Deleted -> done++

                is DeleteResult.Failed -> {
                    failed++
                    Log.w(
                        "JemRec",
                        "trash: could not ${if (trashed) "trash" else "restore"}" +
                            " ${FileNames.forLog(recording.name)}",
                        result.error,
                    )
                }

                is DeleteResult.NeedsConsent -> consentUris += recording.uri
            }
        }
        // One consent request for all that asked for it; without one, those count as failed.
        val consent = consent(context, consentUris, trashed)
        // With 2 done, 1 failed and 3 needing consent but no request made, the result is 2 done
        // and 4 failed.
        return BulkDeleteResult(done, failed + if (consent != null) 0 else consentUris.size, consent)
    }

    /**
     * `createTrashRequest` over [uris] -- the consent request for changing their trashed flag,
     * or null when there is nothing to ask or the platform cannot produce one.
     */
    fun consent(context: Context, uris: List<Uri>, trashed: Boolean): IntentSender? {
        // With nothing to ask, inBulk adds no failures for consent.
        if (uris.isEmpty()) return null
        return runCatching {
            // Any throw while building the request becomes null.
            MediaStore.createTrashRequest(context.contentResolver, uris, trashed).intentSender
        }.getOrNull()
    }
}
