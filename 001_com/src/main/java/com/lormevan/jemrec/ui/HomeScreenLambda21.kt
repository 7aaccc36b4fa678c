/*
 * Bundles many small no-argument callbacks into one class. The constructor stores one captured
 * object and a selector byte, and invoke switches on that byte to choose the body that runs. Each
 * body casts the captured object to the type it needs. Some bodies return a computed value, such
 * as a window size, an input connection, a shader or a parsed file name. Most run only for their
 * side effect and return Unit.
 */
package com.lormevan.jemrec.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.os.Trace
import android.view.View
import android.view.ViewParent
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.InputMethodManager
import androidx.collection.MutableObjectList
import androidx.compose.runtime.retain.ManagedRetainedValuesStore
import androidx.compose.runtime.retain.impl.throwIllegalStateException
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.LayoutNodeSubcompositionsState
import androidx.compose.ui.layout.SubcomposeLayoutState
import androidx.compose.ui.modifier.ModifierLocalManager
import androidx.compose.ui.modifier.ProvidableModifierLocal
import androidx.compose.ui.node.BackwardsCompatNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.platform.AndroidPlatformTextInputSession
import androidx.compose.ui.platform.ComposeViewContext
import androidx.compose.ui.platform.DerivedSize
import androidx.compose.ui.platform.LifecycleRetainedValuesStoreOwner
import androidx.compose.ui.spatial.RectManager
import androidx.compose.ui.text.input.TextInputServiceAndroid
import androidx.compose.ui.text.platform.style.ShaderBrushSpan
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.window.PopupLayout
import androidx.emoji2.text.EmojiProcessor
import androidx.emoji2.text.MetadataRepo
import androidx.savedstate.Recreator
import androidx.savedstate.SavedStateRegistryOwner
import androidx.window.layout.WindowMetrics
import androidx.window.layout.WindowMetricsCalculator
import androidx.window.layout.util.DensityCompatHelperBaseImpl
import androidx.window.layout.util.WindowMetricsCompatHelperApi34Impl
import com.lormevan.jemrec.capture.AudioCheck
import com.lormevan.jemrec.capture.SavePlan
import com.lormevan.jemrec.recordings.FileNames
import com.lormevan.jemrec.recordings.Recording
import java.io.File
import java.util.HashSet
import kotlinx.coroutines.cancel

/**
 * The captured object must match the type that the chosen branch casts to. A mismatch is not
 * caught at construction; it throws ClassCastException only when invoke runs.
 */
class HomeScreenLambda21(
    val captured: Any?,
    val classId: Byte,
) : () -> Any? {

    override fun invoke(): Any? {
        return when (classId.toInt()) {
        // Calls the captured string callback with an empty string.
        0 -> {
        (captured as (String) -> Unit).invoke("")
        Unit
          }

        1 -> {
        run {
            val nodeState = captured as LayoutNodeSubcompositionsState.NodeState
            // Deactivates the node's composition only while its active state is false. A null
            // composition is passed over.
            if (!(nodeState.activeState.value)) {
                nodeState.composition?.deactivate()
            }
        }
        Unit
          }

        2 -> {
        run {
            val impl = (captured as SubcomposeLayoutState).state
            val root = impl.root

            // When the reusable count equals the root's folded child count, nothing is flagged and
            // no remeasure is requested.
            if (impl.reusableCount != root.foldedChildren.size) {
                // Marks every stored node state for recomposition.
                val map = impl.nodeToNodeState
                val values = map.values
                val metadata = map.metadata
                // lastIndex is the index of the last metadata word to scan. With fewer than two
                // words it is negative, and the whole scan is skipped.
                val lastIndex = metadata.size - 2

                if (lastIndex >= 0) {
                    var i = 0

                    while (true) {
                        var slot = metadata[i]

                        // A word that yields the compared constant under this bit test is skipped
                        // whole, without examining its bytes.
                        if (((slot.inv() shl 7) and slot and -0x7f7f7f7f7f7f7f80L) != -9187201950435737472L) {
                            // (i - lastIndex).inv() ushr 31 is 0 while i is below lastIndex and 1
                            // at lastIndex. Every earlier word therefore scans 8 bytes and the
                            // last word scans 7. With three metadata words, lastIndex is 1: word 0
                            // scans 8 bytes and word 1 scans 7.
                            val bits = 8 - ((i - lastIndex).inv() ushr 31)

                            for (i3 in 0 until bits) {
                                // Only bytes below 128 have their value flagged. The value index
                                // is the word index shifted left by 3 plus the byte position, so
                                // byte 3 of word 2 maps to index 19.
                                if ((slot and 0xffL) < 128L) {
                                    (values[(i shl 3) + i3] as LayoutNodeSubcompositionsState.NodeState).forceRecompose = true
                                }
                                slot = slot shr 8
                            }

                            // A word scanned with fewer than 8 bytes can only be the last one, so
                            // the scan ends there.
                            if (bits != 8) {
                                break
                            }
                        }

                        if (i == lastIndex) {
                            break
                        }
                        i++
                    }
                }

                // The remeasure goes through the lookahead path when the root has a lookahead root
                // and through the normal path otherwise. In both cases it is requested only if one
                // is not already pending.
                if (root.lookaheadRoot != null) {
                    if (!root.layoutDelegate.lookaheadMeasurePending) {
                        root.requestLookaheadRemeasure()
                    }
                } else if (!root.measurePending) {
                    root.requestRemeasure()
                }
            }

            Unit
        }
          }

        3 -> {
        run {
            val manager = captured as ModifierLocalManager

            // The flag is cleared first, then the removed list and the inserted list are drained
            // in that order.
            manager.invalidated = false

            // Consumers are gathered in a set, so a consumer reached through several nodes or keys
            // is updated only once.
            val toUpdate = HashSet<BackwardsCompatNode>()

            val nodes = manager._removed

            if (nodes != null) {
                val objectList = nodes.content

                val size = nodes._size

                for (index in 0 until size) {
                    val node = objectList[index] as LayoutNode

                    // The removed-locals list runs parallel to the removed nodes: entry index
                    // holds the key paired with node index.
                    val obj = (manager._removedLocal ?: MutableObjectList().also {
                        manager._removedLocal = it
                    }).get(index) as ProvidableModifierLocal<*>

                    // For a removed LayoutNode, only its head modifier node is checked, and only
                    // while that head is attached.
                    val head = node.nodes.head
                    if (head.isAttached) {
                        ModifierLocalManager.invalidateConsumersOfNodeForKey(head, obj, toUpdate)
                    }
                }

                // Both parallel lists are cleared together, so their entries stay aligned for the
                // next pass.
                nodes.clear()

                manager._removedLocal?.clear()
            }

            val inserted = manager._inserted

            if (inserted != null) {
                val objectList = inserted.content

                val size = inserted._size

                var index = 0

                // Inserted entries are themselves modifier nodes, so each one is checked directly
                // for attachment.
                while (index < size) {
                    val node = objectList[index] as BackwardsCompatNode

                    val obj = (manager._insertedLocal ?: MutableObjectList().also {
                        manager._insertedLocal = it
                    }).get(index) as ProvidableModifierLocal<*>

                    if (node.isAttached) {
                        ModifierLocalManager.invalidateConsumersOfNodeForKey(node, obj, toUpdate)
                    }
                    index++
                }

                inserted.clear()

                manager._insertedLocal?.clear()

            }

            // Consumers are updated only after both lists have been drained, once per collected
            // node.
            toUpdate.iterator().forEach(BackwardsCompatNode::updateModifierLocalConsumer)

            Unit
        }
          }

        4 -> {
        (captured as BackwardsCompatNode).element
        // The element never passes this cast.
        throw ClassCastException()
          }

        5 -> {
        run {
            val layoutDelegate = (captured as LayoutNode).layoutDelegate

            // Marks child delegates dirty on the measure pass, and also on the lookahead pass when
            // one exists.
            layoutDelegate.measurePassDelegate.childDelegatesDirty = true

            layoutDelegate.lookaheadPassDelegate?.childDelegatesDirty = true

            Unit
        }
          }

        6 -> {
        run {
            val session = captured as AndroidPlatformTextInputSession

            // Cancels the session's coroutine scope with no cause, which cancels any jobs launched
            // in that scope.
            session.coroutineScope.cancel(null)

            Unit
        }
          }

        7 -> {
        Unit
          }

        8 -> {
        run {
            val ctx = captured as ComposeViewContext
            val view: View = ctx.view

            if (IntSize(0, 0) == IntSize(0, 0)) {
                val viewContext = view.context
                var activity: Context? = null

                // Walks the wrapper chain up to the first Activity, input method service or application.
                var current: Context = viewContext
                while (current is ContextWrapper) {
                    if (current is Activity || current is InputMethodService || current is Application) {
                        activity = current
                        break
                    }
                    // A wrapper whose base context is null ends the walk with no match.
                    current = current.baseContext ?: break
                }

                if (activity != null) {
                    val calculatorCompat = WindowMetricsCalculator.Companion.windowMetricsCalculatorCompat
                    // From API 34 the API 34 helper is used. Earlier versions use the base helper
                    // instance.
                    val helper = if (Build.VERSION.SDK_INT >= 34) {
                        WindowMetricsCompatHelperApi34Impl
                    } else {
                        DensityCompatHelperBaseImpl.`INSTANCE$2`
                    }
                    val windowMetrics: WindowMetrics =
                        helper.currentWindowMetrics(activity, calculatorCompat.densityCompatHelper)
                    val width = windowMetrics.bounds.width()
                    val windowSize = IntSize(width, windowMetrics.bounds.height())
                    // The window bounds in pixels are converted to dp using the density of the
                    // context that was found. For example, 1080 px at density 2.75 gives about
                    // 392.7 dp.
                    return DerivedSize(windowSize, Density(activity).toDpSize(windowSize.toSize()))
                }

                // If no such context is found, the size comes from the configuration's screen size
                // in dp, converted to pixels and truncated. For example, 400 dp at density 2.5
                // gives 1000 px.
                val configuration = viewContext.resources.configuration
                val density = Density(viewContext)
                val dpSize = DpSize(configuration.screenWidthDp.dp, configuration.screenHeightDp.dp)
                val size = density.toSize(dpSize)
                return DerivedSize(IntSize(size.width.toInt(), size.height.toInt()), dpSize)
            }

            DerivedSize(IntSize(0, 0), Density(view.context).toDpSize(IntSize(0, 0).toSize()))
        }
          }

        9 -> {
        run {

            val entry = captured as LifecycleRetainedValuesStoreOwner.RetainedValuesStoreEntry

            val runtimeRetainedValuesStore = entry._retainedValuesStore.block as ManagedRetainedValuesStore

            // A disposed store is left untouched. Otherwise the store must not already be marked
            // as composed, because a second entry throws.
            if (!runtimeRetainedValuesStore.isDisposed) {
                if (runtimeRetainedValuesStore.isContentComposed) {
                    throwIllegalStateException("ManagedValuesStore tried to enter composition twice. Did you attempt to install the same store multiple times or into two compositions?")
                }

                // Unused exited values are purged before the store is marked as composed.
                runtimeRetainedValuesStore.purgeUnusedExitedValues()

                runtimeRetainedValuesStore.isContentComposed = true
            }

            Unit
        }
          }

        10 -> {
        run {
            val manager = captured as RectManager
            // The token is cleared before any callback runs.
            manager.dispatchToken = null
            // The trace section wraps only the dispatch, and finally closes it even if a callback
            // throws.
            Trace.beginSection("OnPositionedDispatch")
            try {
                manager.dispatchCallbacks()
            } finally {
                Trace.endSection()
            }
            Unit
        }
          }

        11 -> {
        ((captured as EmojiProcessor).mSpanFactory as View).context
            .getSystemService("input_method") as InputMethodManager
          }

        12 -> {
        // Creates an input connection on the service's view, with false passed as the fullEditor
        // argument.
        BaseInputConnection((captured as TextInputServiceAndroid).view, false)
          }

        13 -> {
        run {
            val span = captured as ShaderBrushSpan

            // Returns null when the size is unspecified or empty, so no shader is created for a
            // span with no area.
            if (span.size != Size.Unspecified && !span.size.isEmpty()) {
                span.shaderBrush.createShader(span.size)
            } else {
                null
            }
        }
          }

        14 -> {
        PopupLayout.`canCalculatePosition_delegate$lambda$0`(captured as PopupLayout)
          }

        15 -> {
        run {
            val owner = captured as SavedStateRegistryOwner

            // Attaches a Recreator to the owner's lifecycle as an observer.
            owner.lifecycle.addObserver(Recreator(owner, 0.toByte()))

            Unit
        }
          }

        16 -> {
        // Returns whatever FileNames.parse yields for the recording's name.
        FileNames.parse((captured as Recording).name)
          }

        17 -> {
        val repo = captured as MetadataRepo
        SavePlan.read(repo.mMetadataList as Context).accounted + repo.mEmojiCharArray as List<*>
          }

        // Deletes the file and discards the Boolean result.
        18 -> {
        (captured as File).delete()
        Unit
          }

        // Calls the captured callback with true and an empty string.
        19 -> {
        (captured as (Boolean, String) -> Unit).invoke(true, "")
        Unit
          }

        20 -> {
        val request = captured as PermissionRequest

        // Starts the permission request with the permissions listed in AudioCheck.PERMISSIONS.
        request.start.invoke(AudioCheck.PERMISSIONS)
        Unit
          }

        21 -> {
        // Opens AutoStart with the captured context.
        AutoStart.open(captured as Context)
        Unit
          }

        // Returns the now value of the captured InventedHome.
        22 -> {
        (captured as InventedHome).now
        }
        else -> captured as ViewParent
        }
    }
}
