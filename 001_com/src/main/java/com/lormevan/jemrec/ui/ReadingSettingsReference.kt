/*
 * Routes five unrelated callbacks through one function reference, picked by id: a suspend check
 * that the daemon is running, a focus-change handler for a focusable Compose node, a suspend watch
 * of the daemon on the IO dispatcher, the opening of a new recording's output target, and the
 * audio format setup of a waveform stretch. The suspend cases take a Context and a caller
 * continuation and run their block inside that continuation. The recording case tries three
 * storage places in turn, keeps WaveformCache.writing in step with the name actually used, and
 * posts or clears the lost-folder notification.
 */
package com.lormevan.jemrec.ui

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log

import androidx.compose.foundation.FocusableNode
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.lazy.layout.LazyLayoutPinnableItem
import androidx.compose.ui.focus.FocusStateImpl
import androidx.compose.ui.layout.LocalPinnableContainer
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.node.invalidateSemantics
import androidx.compose.ui.node.observeReads

import com.lormevan.jemrec.DeepLink
import com.lormevan.jemrec.calls.AfterCall
import com.lormevan.jemrec.recorder.DaemonClient
import com.lormevan.jemrec.recorder.DaemonLauncher
import com.lormevan.jemrec.recordings.RecordingStore
import com.lormevan.jemrec.recordings.WaveformCache
import com.lormevan.jemrec.recordings.WaveformDecoder
import com.lormevan.jemrec.recordings.Waveforms

import java.io.File

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.io.free
import kotlin.io.uriOf
import kotlin.jvm.internal.FunctionReferenceImpl

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// One function reference class shared by several call sites; id picks the one invoke runs.
class ReadingSettingsReference(
    arity: Int,
    receiver: Any?,
    owner: Class<*>?,
    name: String?,
    signature: String?,
    flags: Int,
    @JvmField val id: Byte,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), (Any?, Any?) -> Any? {

  @Suppress("UNCHECKED_CAST")
  override fun invoke(p1: Any?, p2: Any?): Any? {
    // Ids 0 to 3 have their own branches; every other id falls to the waveform format branch, so
    // p1 and p2 must match the types cast there.
    when (id.toInt()) {
      0 -> {
        val context = p1 as Context
        val continuation = p2 as Continuation<Any?>
        // The block runs in the caller's continuation: the result comes back directly if it does
        // not suspend, otherwise the suspension marker is returned and the continuation resumes
        // later.
        return suspend<Any?> { DaemonLauncher.isRunningConfirmed(context) }
            .startCoroutineUninterceptedOrReturn(continuation)
      }
      1 -> {
        val previous = p1 as FocusStateImpl
        val current = p2 as FocusStateImpl
        val node = receiver as FocusableNode
        // Nothing happens on a detached node or when the old and new states agree on focus, so
        // repeated callbacks with the same focus cause no duplicate events.
        if (node.isAttached) {
          val focused = current.isFocused
          if (focused != previous.isFocused) {
            node.onFocusChange?.invoke(focused)
            if (focused) {
              // Started undispatched so scrolling into view begins in this same call rather than
              // after a dispatch.
              node.coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) { node.bringIntoView() }
              var pinnable: LazyLayoutPinnableItem? = null
              // The pinnable container is read inside observeReads so the node reads the
              // composition local with observation, and the last value read is kept for pinning.
              node.observeReads {
                pinnable = node.currentValueOf(LocalPinnableContainer) as LazyLayoutPinnableItem?
              }
              val container = pinnable
              container?.pin()
              // The handle is kept even when null, so the release on focus loss only touches a
              // container this branch pinned.
              node.pinnedHandle = container
              val coordinates = node.globalLayoutCoordinates
              // Bounds are only reported when the coordinates' tail node is still attached.
              if (coordinates != null && coordinates.tail.isAttached) {
                node.focusedBoundsObserver?.onFocusBoundsChanged(coordinates)
              }
            } else {
              node.pinnedHandle?.release()
              node.pinnedHandle = null
              node.focusedBoundsObserver?.onFocusBoundsChanged(null)
            }
            // Semantics are invalidated on every real focus change so accessibility sees the new
            // state.
            node.invalidateSemantics()
            val interactionSource = node.interactionSource
            if (interactionSource != null) {
              val focusedInteraction = node.focusedInteraction
              if (focused) {
                // A Focus left open is closed with Unfocus before a new Focus is sent, so
                // collectors always see them in pairs.
                if (focusedInteraction != null) {
                  node.emitWithFallback(interactionSource, FocusInteraction.Unfocus(focusedInteraction))
                  node.focusedInteraction = null
                }
                val focus = FocusInteraction.Focus()
                node.emitWithFallback(interactionSource, focus)
                node.focusedInteraction = focus
              } else if (focusedInteraction != null) {
                node.emitWithFallback(interactionSource, FocusInteraction.Unfocus(focusedInteraction))
                node.focusedInteraction = null
              }
            }
          }
        }
        return Unit
      }
      2 -> {
        val context = p1 as Context
        val continuation = p2 as Continuation<Any?>
        // Same continuation handling as id 0, but the watch runs on the IO dispatcher and the
        // caller suspends until it finishes.
        return suspend<Any?> { withContext(Dispatchers.IO) { DaemonClient.watch(context) } }
            .startCoroutineUninterceptedOrReturn(continuation)
      }
      3 -> {
        val context = p1 as Context
        val name = p2 as String
        // The requested name is marked as being written before any storage is tried; every path
        // below either swaps it for the saved name or ends it.
        WaveformCache.writing.add(name)

        // First choice: the folder the user picked.
        val prefs = context.getSharedPreferences("jemrec", 0)
        val tree = prefs.getString("recordings_tree_uri", null)?.let { Uri.parse(it) }
        val chosen: RecordingStore.Target? = if (tree == null) null else runCatching {
          // The new document goes in the tree's root document; a null from createDocument is
          // turned into an exception so this storage place counts as failed.
          val parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
          val document = DocumentsContract.createDocument(context.contentResolver, parent, "audio/ogg", name)
              ?: throw IllegalStateException("createDocument returned null")
          val descriptor = runCatching {
            context.contentResolver.openFileDescriptor(document, "rw")
                ?: throw IllegalStateException("openFileDescriptor returned null")
          }.onFailure {
            // If the new document cannot be opened, it is deleted so no empty file stays in the
            // folder, and the first error is still thrown.
            runCatching { DocumentsContract.deleteDocument(context.contentResolver, document) }
          }.getOrThrow()
          // The provider may adjust the display name, for example on a clash, so the stored name
          // is read back and the requested one is used only when that read gives null.
          RecordingStore.Target(
              RecordingStore.nameOf(context, document) ?: name,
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
        val target: RecordingStore.Target? = chosen ?: runCatching {
          val resolver = context.contentResolver
          val values = ContentValues()
          values.put("_display_name", name)
          values.put("mime_type", "audio/ogg")
          values.put("relative_path", Environment.DIRECTORY_RECORDINGS + "/JemRec")
          // is_pending 1 keeps the item hidden until the first lambda below sets it to 0.
          values.put("is_pending", 1)
          val item = resolver.insert(MediaStore.Audio.Media.getContentUri("external_primary"), values)
              ?: throw IllegalStateException("MediaStore insert returned null")
          val descriptor = runCatching {
            resolver.openFileDescriptor(item, "rw")
                ?: throw IllegalStateException("openFileDescriptor returned null")
          }.onFailure {
            runCatching { resolver.delete(item, null, null) }
          }.getOrThrow()
          RecordingStore.Target(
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
              { RecordingStore.nameOf(context, item) },
          )
        }.onFailure {
          Log.w("JemRec", "store: could not write to " + Environment.DIRECTORY_RECORDINGS + "/JemRec", it)
        }.getOrNull() ?: runCatching {
          val dir = File(context.getExternalFilesDir(null), "recordings")
          dir.mkdirs()
          // The file name comes from free(dir, name), so file.name, not name, is the one stored.
          val file = free(dir, name)
          val descriptor = ParcelFileDescriptor.open(
              file, ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE)
          RecordingStore.Target(
              file.name,
              descriptor,
              uriOf(context, file),
              file.absolutePath,
              {},
              { file.delete() },
          )
        }.onFailure {
          Log.e("JemRec", "store: nowhere at all to write a recording", it)
        }.getOrNull()

        // All three places failed: the writing mark is ended under the requested name and the
        // caller gets null.
        if (target == null) {
          Waveforms.writingEnded(context, name)
          return null
        }
        // chosen is null both when no folder was picked and when the picked folder failed; only
        // the second case, with a tree still saved, leads to a warning.
        if (chosen == null) {
          if (RecordingStore.treeUri(context) != null) {
            // An authority of "media" means the MediaStore place was used; any other means app
            // storage.
            val savedIn = if (target.uri.authority == "media") {
              Environment.DIRECTORY_RECORDINGS + "/JemRec"
            } else {
              "JemRec's own storage"
            }
            // A true or null reachability only logs, since the folder may be back; only an
            // explicit false reaches the notification.
            if (RecordingStore.folderReachable(context) != false) {
              Log.w("JemRec", "store: saved to $savedIn though the folder chosen is there")
            } else {
              val lostPrefs = context.getSharedPreferences("jemrec", 0)
              // Tell the user only once until the chosen folder works again.
              if (!lostPrefs.getBoolean("folder_lost_told", false)) {
                runCatching {
                  val home = PendingIntent.getActivity(
                      context, 0, DeepLink.home(context), PendingIntent.FLAG_IMMUTABLE)
                  val chooseAgain = PendingIntent.getActivity(
                      context, 3601,
                      DeepLink.intent(context, DeepLink.Kind.CHOOSE_FOLDER, null),
                      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                  val folder = RecordingStore.describe(context)
                  val text = "JemRec can no longer reach " +
                      (if (folder != "the folder you chose") "$folder, the folder you chose" else "the folder you chose") +
                      " - moved, deleted, its drive taken out, or its access taken back - so this call was saved in " +
                      savedIn + ". Choose the folder again in JemRec."
                  val notification = AfterCall.problem(
                      context, "Recording saved elsewhere", text, home,
                      Pair("Choose again", chooseAgain)).build()
                  // The told flag is only set when notifyProblem reports success, so a failed post
                  // is tried again on the next recording.
                  if (AfterCall.notifyProblem(context, 36, notification, "store")) {
                    lostPrefs.edit().putBoolean("folder_lost_told", true).apply()
                  }
                }.onFailure {
                  Log.w("JemRec", "store: could not say the folder is lost", it)
                }
              }
            }
          }
        } else {
          // The chosen folder works again, so the told flag is cleared and notification 36, the
          // one posted above, is cancelled.
          val lostPrefs = context.getSharedPreferences("jemrec", 0)
          if (lostPrefs.getBoolean("folder_lost_told", false)) {
            lostPrefs.edit().remove("folder_lost_told").apply()
            runCatching { context.getSystemService(NotificationManager::class.java).cancel(36) }
          }
        }
        val savedName = target.name
        // For example, a request for a.ogg saved as "a (1).ogg" moves the writing mark to "a
        // (1).ogg", so both names are never left marked.
        if (savedName != name) {
          val writing = WaveformCache.writing
          writing.add(savedName)
          writing.remove(name)
        }
        // whenDone uses the saved name, matching the mark left in WaveformCache.writing.
        target.whenDone = { Waveforms.writingEnded(context, savedName) }
        return target
      }
      else -> {
        val sampleRate = (p1 as Number).toInt()
        val channels = (p2 as Number).toInt()
        val stretch = receiver as WaveformDecoder.Stretch
        // The format is only taken before any audio has arrived.
        if (stretch.held == null && stretch.firstFrame < 0) {
          stretch.sampleRate = sampleRate
          // Channels are clamped to 1 to 8, so 0 becomes 1 and 12 becomes 8.
          stretch.channels = channels.coerceIn(1, 8)
          val frames = stretch.frames
          // The frame size is only reset while the frame store is empty, so frames already counted
          // keep the size they were cut with.
          if (frames.count == 0 && frames.filled == 0) {
            val perChannel = sampleRate / 50
            // One frame holds a fiftieth of a second of samples over all channels: 44100 Hz with 2
            // channels gives 882 per channel and 1764 per frame; below 50 Hz the per-channel count
            // is 0 and the frame falls back to 1.
            frames.perFrame = maxOf(1, channels.coerceIn(1, 8) * perChannel)
          }
        }
        return Unit
      }
    }
  }
}
