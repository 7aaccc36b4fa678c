package com.lormevan.jemrec.recordings

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import androidx.core.content.edit
import java.io.File

/**
 * Where recordings are written: the folder the user chose (a SAF tree, "recordings_tree_uri"), else
 * the shared Recordings/JemRec folder through MediaStore, else the app's own storage.
 */
object RecordingStore {

    /**
     * A recording being written: its [name] as stored, the open [descriptor], where it is ([uri] and,
     * for a plain file, [filePath]). [publishing] makes it visible, [abandoning] removes it, and
     * [renamed], when given, reads back the name the store settled on.
     */
    class Target(
        name: String,
        val descriptor: ParcelFileDescriptor,
        val uri: Uri,
        val filePath: String?,
        private val publishing: () -> Unit,
        private val abandoning: () -> Unit,
        private val renamed: (() -> String?)? = null,
    ) {
        var name = name
            private set

        /** Runs once the target is published or abandoned. */
        var whenDone: () -> Unit = {}

        /** Closes the descriptor and makes the recording visible; false when that failed. */
        fun publish(): Boolean = try {
            descriptor.close()
            publishing()
            renamed?.invoke()?.let { name = it }
            true
        } catch (e: Throwable) {
            Log.w("JemRec", "store: could not publish $name", e)
            false
        } finally {
            whenDone()
        }

        /** Closes the descriptor and removes what was written. */
        fun abandon() {
            runCatching { descriptor.close() }
            runCatching { abandoning() }.onFailure { Log.w("JemRec", "store: could not remove $name", it) }
            whenDone()
        }
    }

    /** Opens a new recording called [name] in the first place that takes it; null when none does. */
    fun open(context: Context, name: String): Target? {
        // First choice: the folder the user picked.
        val tree = treeUri(context)
        val chosen: Target? = if (tree == null) null else runCatching {
          val parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
          val document = DocumentsContract.createDocument(context.contentResolver, parent, "audio/ogg", name)
              ?: throw IllegalStateException("createDocument returned null")
          // If the descriptor cannot be opened, the empty document just created is deleted so no
          // stray file stays behind. The delete's own failure is swallowed, so getOrThrow rethrows
          // the open error and the code falls back.
          val descriptor = runCatching {
            context.contentResolver.openFileDescriptor(document, "rw")
                ?: throw IllegalStateException("openFileDescriptor returned null")
          }.onFailure {
            runCatching { DocumentsContract.deleteDocument(context.contentResolver, document) }
          }.getOrThrow()
          Target(
              nameOf(context, document) ?: name,
              descriptor,
              document,
              null,
              {},
              { DocumentsContract.deleteDocument(context.contentResolver, document) },
          )
        }.onFailure {
          Log.w("JemRec", "store: chosen folder unusable, falling back", it)
        }.getOrNull()

        // Then the shared Recordings folder, then the app's own storage.
        val target: Target? = chosen ?: runCatching {
          val resolver = context.contentResolver
          val values = ContentValues()
          values.put("_display_name", name)
          values.put("mime_type", "audio/ogg")
          values.put("relative_path", Environment.DIRECTORY_RECORDINGS + "/JemRec")
          // The item stays pending, hidden from other apps, until the publish callback below sets
          // is_pending to 0.
          values.put("is_pending", 1)
          val item = resolver.insert(MediaStore.Audio.Media.getContentUri("external_primary"), values)
              ?: throw IllegalStateException("MediaStore insert returned null")
          // Same cleanup as for the chosen folder: delete the inserted row if it cannot be opened.
          val descriptor = runCatching {
            resolver.openFileDescriptor(item, "rw")
                ?: throw IllegalStateException("openFileDescriptor returned null")
          }.onFailure {
            runCatching { resolver.delete(item, null, null) }
          }.getOrThrow()
          Target(
              name,
              descriptor,
              item,
              null,
              {
                val published = ContentValues()
                published.put("is_pending", 0)
                resolver.update(item, published, null, null)
              },
              { resolver.delete(item, null, null) },
              { nameOf(context, item) },
          )
        }.onFailure {
          Log.w("JemRec", "store: could not write to " + Environment.DIRECTORY_RECORDINGS + "/JemRec", it)
        }.getOrNull() ?: runCatching {
          val dir = File(context.getExternalFilesDir(null), "recordings")
          dir.mkdirs()
          val file = free(dir, name)
          val descriptor = ParcelFileDescriptor.open(
              file, ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE)
          Target(
              file.name,
              descriptor,
              Uri.fromFile(file),
              file.absolutePath,
              {},
              { file.delete() },
          )
        }.onFailure {
          Log.e("JemRec", "store: nowhere at all to write a recording", it)
        }.getOrNull()

        if (target == null) return null
        if (chosen == null && treeUri(context) != null) {
            // A MediaStore item has the "media" authority; anything else here is the app's own
            // storage.
            val savedIn = if (target.uri.authority == "media") {
              Environment.DIRECTORY_RECORDINGS + "/JemRec"
            } else {
              "JemRec's own storage"
            }
            Log.w("JemRec", "store: saved to $savedIn instead of the folder chosen")
        }
        return target
    }

    /** [name] in [dir], or, when that is taken, the first free "name (n).ext" from n = 2 on. */
    private fun free(dir: File?, name: String): File {
        val stem = name.substringBeforeLast('.')
        val ext = name.removePrefix(stem)
        var candidate = File(dir, name)
        var n = 2
        while (candidate.exists()) candidate = File(dir, "$stem (${n++})$ext")
        return candidate
    }

    /** Whether the document at [uri] holds nothing at all (an empty file left by a save cut off). */
    fun holdsNothing(context: Context, uri: Uri): Boolean = runCatching {
        context.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize == 0L } ?: false
    }.getOrDefault(false)

    /** The display name a content [uri] has now, or null when it cannot be read. */
    fun nameOf(context: Context, uri: Uri): String? = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }.getOrNull()

    /** The folder the user chose, or null for the standard one. */
    fun treeUri(context: Context): Uri? =
        context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
            .getString("recordings_tree_uri", null)?.let { Uri.parse(it) }

    /** Forgets the chosen folder. */
    fun clearTree(context: Context) {
        context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit { remove("recordings_tree_uri") }
    }

    /** Whether the chosen folder can be reached; null when no folder was chosen. */
    fun folderReachable(context: Context): Boolean? = treeUri(context)?.let { folderAnswers(context, it) }

    /** Where recordings go, in words. */
    fun describe(context: Context): String {
        val tree = treeUri(context) ?: return Environment.DIRECTORY_RECORDINGS + "/JemRec"
        return runCatching { DocumentsContract.getTreeDocumentId(tree).substringAfter(':').ifEmpty { null } }
            .getOrNull() ?: "the folder you chose"
    }

    /** The app's own stored recordings. */
    fun listAppStorage(context: Context): List<File> =
        File(context.getExternalFilesDir(null), "recordings").listFiles()?.filter { it.isFile } ?: emptyList()

    /**
     * True only when the tree's root document answers with a row; any exception gives false.
     */
    fun folderAnswers(context: Context, tree: Uri): Boolean = runCatching {
        val rootId = DocumentsContract.getTreeDocumentId(tree)
        val root = DocumentsContract.buildTreeDocumentUri(tree.authority, rootId)
        context.contentResolver.query(
            DocumentsContract.buildDocumentUriUsingTree(root, rootId),
            arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID), null, null, null,
        )?.use { it.moveToFirst() } == true
    }.getOrDefault(false)
}
