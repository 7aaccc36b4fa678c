/*
 * Releases what one Compose effect held when the effect leaves composition, choosing the release
 * steps by the byte id given at construction. The id tells dispose how to cast container, so an id
 * paired with the wrong kind of object fails with a ClassCastException. Ids 0 to 10 each have
 * their own branch. Every other id, negative bytes included, treats the container as a
 * PopupLayout.
 */
package com.lormevan.jemrec.ui

import android.os.Build
import android.os.Parcelable
import android.util.Log
import androidx.activity.compose.ActivityResultLauncherHolder
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.layout.LazyLayoutItemContentFactory
import androidx.compose.foundation.lazy.layout.LazyLayoutPinnableItem
import androidx.compose.foundation.lazy.layout.LazyLayoutPrefetchState
import androidx.compose.foundation.text.contextmenu.internal.AndroidTextContextMenuToolbarProvider
import androidx.compose.foundation.text.contextmenu.provider.BasicTextContextMenuProvider
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.material3.ModalBottomSheetDialogWrapper
import androidx.compose.material3.TooltipStateImpl
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.DialogWrapper
import androidx.compose.ui.window.PopupLayout
import com.lormevan.jemrec.R

/**
 * One disposer for several effects, told apart by [id]; each id releases a different kind of
 * object held in [container].
 */
class SettingsScreenDisposer(
    private val container: Any,
    private val id: Byte,
) : DisposableEffectResult {
    override fun dispose() {
        // toInt keeps the sign, so a negative id such as -1 falls through to the else branch.
        when (id.toInt()) {
            // Id 0 makes the same backgroundRevealed call that the reveal effect makes after it
            // scrolls.
            0 -> {
                (container as MainViewModel).backgroundRevealed()
            }
            1 -> {
                // Id 1 unregisters this launcher's key from its registry and leaves other keys
                // alone.
                val launcher = (container as ActivityResultLauncherHolder<*>).launcher
                if (launcher != null) {
                    val registry = launcher.`this$0`
                    val key = launcher.`$key`
                    val pendingResults = registry.pendingResults
                    val parsedPendingResults = registry.parsedPendingResults
                    // The request code is freed only when the key is not in launchedKeys, so a
                    // launch still waiting for its result keeps its code.
                    if (!registry.launchedKeys.contains(key)) {
                        val rc = registry.keyToRc.remove(key)
                        if (rc != null) {
                            registry.rcToKey.remove(rc)
                        }
                    }
                    registry.keyToCallback.remove(key)
                    // Pending results held for the key, both parsed and raw, are logged and then
                    // discarded.
                    if (parsedPendingResults.containsKey(key)) {
                        Log.w(
                            "ActivityResultRegistry",
                            "Dropping pending result for request " + key + ": " + parsedPendingResults[key]
                        )
                        parsedPendingResults.remove(key)
                    }
                    if (pendingResults.containsKey(key)) {
                        // From API 34 the typed getParcelable overload is used. Older releases
                        // read an untyped Parcelable and keep it only if it is an ActivityResult,
                        // so the log shows null otherwise.
                        val result: ActivityResult? = if (Build.VERSION.SDK_INT >= 34) {
                            pendingResults.getParcelable(key, ActivityResult::class.java)
                        } else {
                            val parcelable = pendingResults.getParcelable<Parcelable>(key)
                            if (ActivityResult::class.java.isInstance(parcelable)) parcelable as ActivityResult else null
                        }
                        Log.w(
                            "ActivityResultRegistry",
                            "Dropping pending result for request " + key + ": " + result
                        )
                        pendingResults.remove(key)
                    }
                    // Observers registered for the key are cleared before its lifecycle entry is
                    // removed.
                    if (registry.keyToLifecycleContainers[key] != null) {
                        registry.keyToLifecycleContainers[key]!!.clearObservers()
                        registry.keyToLifecycleContainers.remove(key)
                    }
                } else {
                    // A holder whose launcher was never set cannot be unregistered, so this id
                    // throws instead of doing nothing.
                    throw IllegalStateException("Launcher has not been initialized")
                }
            }
            // Id 2 drops the cached item's content.
            2 -> {
                (container as LazyLayoutItemContentFactory.CachedItemContent)._content = null
            }
            3 -> {
                // Id 3 marks the handle provider closed before it detaches the provider from the
                // state.
                val state = container as LazyLayoutPrefetchState
                val prefetchHandleProvider = state.prefetchHandleProvider
                if (prefetchHandleProvider != null) {
                    prefetchHandleProvider._isOpen = false
                }
                state.prefetchHandleProvider = null
            }
            4 -> {
                // Id 4 marks the item disposed and zeroes its pin count before it calls unpin.
                val item = container as LazyLayoutPinnableItem
                item.isDisposed = true
                item.pinsCount = 0
                item.unpin()
            }
            5 -> {
                (container as TextFieldSelectionManager).hideSelectionToolbar()
            }
            6 -> {
                // Id 6 stops snapshot observation first, then finishes any open action mode and
                // forgets it.
                val provider = container as AndroidTextContextMenuToolbarProvider
                val snapshotStateObserver = provider.snapshotStateObserver
                snapshotStateObserver.applyUnsubscribe?.dispose()
                snapshotStateObserver.clear()
                provider.actionMode?.finish()
                provider.actionMode = null
            }
            // Id 7 closes the current session, if there is one.
            7 -> {
                (container as BasicTextContextMenuProvider).session?.close()
            }
            8 -> {
                // Ids 8 and 10 dismiss the dialog before they dispose its layout's composition.
                val wrapper = container as ModalBottomSheetDialogWrapper
                wrapper.dismiss()
                wrapper.dialogLayout.disposeComposition()
            }
            // Id 9 cancels the tooltip's job, if there is one.
            9 -> {
                (container as TooltipStateImpl).job?.cancel(null)
            }
            10 -> {
                val wrapper = container as DialogWrapper
                wrapper.dismiss()
                wrapper.dialogLayout.disposeComposition()
            }
            else -> {
                // The popup's composition is disposed and its lifecycle owner tag cleared before
                // the view is removed from the window manager at once.
                val layout = container as PopupLayout
                layout.disposeComposition()
                layout.setTag(R.id.view_tree_lifecycle_owner, null)
                layout.windowManager.removeViewImmediate(layout)
            }
        }
    }
}
