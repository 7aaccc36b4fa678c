/*
 * Runs one of many small actions on its bound receiver, picked by classId: reading adbd state,
 * requesting or flushing Compose focus, marking a view for content capture, resetting a session
 * player, and updating AnswerController or MainViewModel state. The receiver is cast to the type
 * that case expects, so a classId paired with a receiver of another type ends in a
 * ClassCastException. classId is fixed at construction, so each instance always runs the same
 * branch. Any classId other than 0 to 19 reaches the last branches, which cancel emptying the
 * trash.
 */
package com.lormevan.jemrec.capture

import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.view.View
import androidx.compose.foundation.FocusableNode
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuDataProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusEventModifierNode
import androidx.compose.ui.focus.FocusInvalidationManager
import androidx.compose.ui.focus.FocusStateImpl
import androidx.compose.ui.internal.throwIllegalStateException
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.node.requireLayoutNode
import androidx.work.impl.WorkLauncherImpl
import com.lormevan.jemrec.playback.PlaybackRules
import com.lormevan.jemrec.playback.SessionPlayer
import com.lormevan.jemrec.system.AdbdState
import com.lormevan.jemrec.ui.AnswerController
import com.lormevan.jemrec.ui.AnswerUi
import com.lormevan.jemrec.ui.CallsNarrowing
import com.lormevan.jemrec.ui.MainViewModel
import com.lormevan.jemrec.ui.RecordingsNarrowing
import com.lormevan.jemrec.ui.Screen
import com.lormevan.jemrec.ui.openAction
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound function references sharing one class; [classId] picks the one [invoke] runs. */
class SettledAction(
    arity: Int,
    boundReceiver: Any?,
    ownerJClass: Class<*>,
    functionName: String?,
    signature: String?,
    flags: Int,
    private val classId: Byte,
) : FunctionReferenceImpl(arity, boundReceiver, ownerJClass, functionName, signature, flags), (() -> Any?) {
    /**
     * The Byte is widened to Int for matching, and each branch's last expression becomes the
     * return value.
     */
    override fun invoke(): Any? = when (classId.toInt()) {
        0 -> (receiver as AdbdState).read()
        1 -> (receiver as FocusableNode).focusTargetNode.requestFocus()
        2 -> (receiver as TextContextMenuDataProvider).data()
        // Sends the focus events queued in the manager's two node sets, then empties both sets and
        // resets isInvalidationScheduled.
        3 -> {
            val manager = receiver as FocusInvalidationManager
            val focusTargetNodes = manager.focusTargetNodes
            val focusEventNodes = manager.focusEventNodes
            val focusOwner = manager.focusOwner
            val activeFocusTargetNode = focusOwner.activeFocusTargetNode
            if (activeFocusTargetNode == null) {
                // Nothing holds focus: every pending event node hears Inactive.
                focusEventNodes.forEach { it.onFocusEvent(FocusStateImpl.Inactive) }
            } else if (activeFocusTargetNode.isAttached) {
                // The focused node is invalidated only when it was itself queued as a focus
                // target.
                if (focusTargetNodes.contains(activeFocusTargetNode)) activeFocusTargetNode.invalidateFocus()
                val focusState = activeFocusTargetNode.focusState
                if (!activeFocusTargetNode.node.isAttached) {
                    // visitAncestors names the upward walk below, which needs the focused node
                    // attached.
                    throwIllegalStateException("visitAncestors called on an unattached node")
                }
                // Walk up from the focused node over focus-target (0x400) and focus-event (0x1000)
                // nodes; event nodes above a second focus target hear ActiveParent.
                var node: Modifier.Node? = activeFocusTargetNode.node
                var layoutNode: LayoutNode? = activeFocusTargetNode.requireLayoutNode()
                // For example, an event node between the focused target and its parent target sees
                // a count of 1 and gets focusState; one above the parent target sees 2 and gets
                // ActiveParent.
                var focusTargets = 0
                while (layoutNode != null) {
                    // Layout nodes whose modifier chain holds neither kind are skipped whole.
                    if ((layoutNode.nodes.head.aggregateChildKindSet and 0x1400) != 0) {
                        while (node != null) {
                            val kindSet = node.kindSet
                            if ((kindSet and 0x1400) != 0) {
                                if ((kindSet and 0x400) != 0) focusTargets++
                                if (node is FocusEventModifierNode && focusEventNodes.contains(node)) {
                                    node.onFocusEvent(
                                        if (focusTargets <= 1) focusState else FocusStateImpl.ActiveParent)
                                    // Removing a reached node keeps it out of the Inactive pass
                                    // that follows, so each queued node hears only one event.
                                    focusEventNodes.remove(node)
                                }
                            }
                            node = node.parent
                        }
                    }
                    layoutNode = layoutNode.parent
                    // The walk restarts at the parent layout node's tail, so inside each chain it
                    // moves from tail toward head.
                    node = layoutNode?.nodes?.tail
                }
                // Event nodes not reached from the focused node hear Inactive.
                focusEventNodes.forEach { it.onFocusEvent(FocusStateImpl.Inactive) }
            }
            // Owner focus is cleared when nothing holds focus or the root reports Inactive.
            if (focusOwner.activeFocusTargetNode == null ||
                focusOwner.rootFocusNode.focusState == FocusStateImpl.Inactive) {
                focusOwner.clearOwnerFocus()
            }
            focusTargetNodes.clear()
            focusEventNodes.clear()
            // Both sets are emptied on every path, so events queued before this call are sent at
            // most once.
            manager.isInvalidationScheduled = false
            Unit
        }
        4 -> {
            val view = receiver as View
            view.importantForContentCapture = View.IMPORTANT_FOR_CONTENT_CAPTURE_YES
            view.getContentCaptureSession()?.let { session ->
                WorkLauncherImpl().apply {
                    processor = session
                    workTaskExecutor = view
                }
            }
        }
        5 -> (receiver as Runnable).run()
        6 -> with(receiver as SessionPlayer) {
            // runCatching keeps any failure from seekTo from stopping the reset that follows; a
            // null player is skipped.
            runCatching { (engine.recreatorProvider as MediaPlayer?)?.seekTo(0L, MediaPlayer.SEEK_CLOSEST) }
            playing = PlaybackRules.Playing(false, false); why = 5
            (focus.mMetadataRepo as AudioManager).abandonAudioFocusRequest(focus.mGlyphChecker as AudioFocusRequest)
            // The playing state, why and abandoned focus are all set before invalidateState runs.
            invalidateState()
        }
        7 -> (receiver as SessionPlayer).failed()
        8 -> { (receiver as AnswerController)._state.update { it.copy(notice = null) } }
        9 -> {
            val c = receiver as AnswerController
            // Acts as a toggle: a playing preview is stopped, otherwise the controller goes quiet
            // and openAction(null) runs in its scope.
            if ((c._state.value as AnswerUi).playing) c.stopPreview()
            else { c.quiet(); c.scope.launch { c.openAction(null) } }
            // Gives this branch Unit as its result whichever side of the if ran.
            Unit
        }
        10 -> (receiver as AnswerController).runChecks()
        // A fresh CallsNarrowing() replaces the current one, resetting the calls narrowing to its
        // defaults.
        11 -> { (receiver as MainViewModel)._state.update { it.copy(callsNarrowing = CallsNarrowing()) } }
        12 -> (receiver as MainViewModel).cancelDeleteSelected()
        13 -> (receiver as MainViewModel).cancelDeleteSelected()
        14 -> { (receiver as MainViewModel)._state.update { it.copy(recordingsNarrowing = RecordingsNarrowing()) } }
        15 -> (receiver as MainViewModel).cancelReset()
        16 -> { (receiver as MainViewModel)._state.update { it.copy(screen = Screen.TRASH) } }
        17 -> { (receiver as MainViewModel)._state.update { it.copy(menuOpen = true) } }
        18 -> (receiver as MainViewModel).cancelReset()
        19 -> with(receiver as MainViewModel) {
                    val actionLabel = "finish setup"
                    // markPassed runs only when selfTest.run() returns true.
                    val action: suspend () -> Unit = { if (selfTest.run()) selfTest.markPassed() }
                    // launchAction receives the label and the suspending action together.
                    launchAction(actionLabel, action)
                }
        // classId 20 reaches this branch.
        20 -> (receiver as MainViewModel).cancelEmptyTrash()
        else -> (receiver as MainViewModel).cancelEmptyTrash()
    }
}
