/*
 * Maps a byte id to one fixed no-argument action on a receiver object, so one function type can
 * stand for many bound calls. Each branch casts the receiver to the type that id expects, so a
 * caller must pair id and receiver correctly or the cast throws ClassCastException. Any id without
 * its own branch falls to the last branch, which expects a MainViewModel. The actions cover
 * database shutdown, Compose focus invalidation, content capture setup, stopping or failing
 * playback, answer preview and settings or list state changes. Most branches return Unit; a few
 * return the value of the call they wrap.
 */
package androidx.room

import android.app.Application
import android.content.Intent
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.util.Log
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusEventModifierNode
import androidx.compose.ui.focus.FocusStateImpl
import androidx.compose.ui.internal.throwIllegalStateException
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.node.requireLayoutNode
import androidx.core.content.edit
import androidx.media3.exoplayer.ExoPlayerImpl
import androidx.room.concurrent.CloseBarrier
import androidx.room.driver.SupportSQLiteConnectionPool
import com.lormevan.jemrec.answering.Greeting
import com.lormevan.jemrec.playback.PlayClock
import com.lormevan.jemrec.playback.PlaybackRules
import com.lormevan.jemrec.system.BatteryHealth
import com.lormevan.jemrec.ui.Action
import com.lormevan.jemrec.ui.ActionLog
import com.lormevan.jemrec.ui.Actions
import com.lormevan.jemrec.ui.CallsNarrowing
import com.lormevan.jemrec.ui.RecordingsNarrowing
import com.lormevan.jemrec.ui.Screen
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Runs one of several bound no-argument actions on [receiver], chosen by [classId]. */
internal class CloseBarrierAction(private val classId: Byte, private val receiver: Any) : () -> Any? {

  @Suppress("UNCHECKED_CAST")
  override fun invoke(): Any? = when (classId.toInt()) {
    0 -> { val a = receiver as androidx.room.RoomDatabase
      // The database's coroutine scope is cancelled before its connection pool is closed.
      a.coroutineScope.cancel(); a.invalidationTracker; (a.connectionManager.log as SupportSQLiteConnectionPool).close(); Unit }
    // Returns whatever requestFocus returns, not Unit.
    1 -> { val a = receiver as androidx.compose.foundation.FocusableNode; a.focusTargetNode.requestFocus() }
    2 -> { val a = receiver as androidx.compose.foundation.text.contextmenu.provider.TextContextMenuDataProvider; a.data() }
    // Sends focus events for the target and event nodes that were queued for invalidation, then
    // empties both queues.
    3 -> { val a = receiver as androidx.compose.ui.focus.FocusInvalidationManager
          val focusTargetNodes = a.focusTargetNodes; val focusEventNodes = a.focusEventNodes; val focusOwner = a.focusOwner
          val activeFocusTargetNode = focusOwner.activeFocusTargetNode
          if (activeFocusTargetNode == null) {
              // With no active focus target, every queued event node is told it is inactive.
              focusEventNodes.forEach { it.onFocusEvent(FocusStateImpl.Inactive) }
          } else if (activeFocusTargetNode.isAttached) {
              // The active target is re-evaluated only if it was itself queued.
              if (focusTargetNodes.contains(activeFocusTargetNode)) activeFocusTargetNode.invalidateFocus()
              val focusState = activeFocusTargetNode.focusState
              if (!activeFocusTargetNode.node.isAttached) throwIllegalStateException("visitAncestors called on an unattached node")
              // Walks the node itself and its ancestors that are focus targets (0x400) or focus event nodes (0x1000).
              var node: Modifier.Node? = activeFocusTargetNode.node
              var layoutNode: LayoutNode? = activeFocusTargetNode.requireLayoutNode()
              // Counts the focus targets passed so far on the walk upward. Event nodes reached
              // while the count is 0 or 1 get the active node's own state. Once a second target
              // has been passed, they get ActiveParent. For example, an event node above the
              // active target but below its parent target sees the real state, while one above the
              // parent target sees ActiveParent.
              var parentsToNotify = 0
              while (layoutNode != null) {
                  // Skips a whole layout node when nothing in its modifier chain has either kind,
                  // using the aggregate kind set on the chain's head.
                  if ((layoutNode.nodes.head.aggregateChildKindSet and 0x1400) != 0) {
                      while (node != null) {
                          val kindSet = node.kindSet
                          if ((kindSet and 0x1400) != 0) {
                              if ((kindSet and 0x400) != 0) parentsToNotify += 1
                              if (node is FocusEventModifierNode && focusEventNodes.contains(node)) {
                                  if (parentsToNotify <= 1) node.onFocusEvent(focusState) else node.onFocusEvent(FocusStateImpl.ActiveParent)
                                  // Removing a notified node keeps the Inactive pass at the end
                                  // from notifying it a second time.
                                  focusEventNodes.remove(node)
                              }
                          }
                          node = node.parent
                      }
                  }
                  layoutNode = layoutNode.parent
                  // Goes on from the innermost node of the parent layout node, so that node's
                  // whole chain is walked.
                  node = layoutNode?.nodes?.tail
              }
              // Queued event nodes that were not reached on the walk up are not ancestors of the
              // active target, so they become inactive.
              focusEventNodes.forEach { it.onFocusEvent(FocusStateImpl.Inactive) }
          }
          // Owner focus is cleared when nothing holds focus or the root has become inactive.
          if (a.focusOwner.activeFocusTargetNode == null || a.focusOwner.rootFocusNode.focusState == FocusStateImpl.Inactive) a.focusOwner.clearOwnerFocus()
          // Resetting the flag lets the next invalidation schedule a new pass.
          focusTargetNodes.clear(); focusEventNodes.clear(); a.isInvalidationScheduled = false
          Unit }
    4 -> { val a = receiver as android.view.View
          a.setImportantForContentCapture(android.view.View.IMPORTANT_FOR_CONTENT_CAPTURE_YES)
          // Returns a CloseBarrier wrapping the view's content capture session, or null if the
          // view has none.
          a.getContentCaptureSession()?.let { CloseBarrier(it, a) } }
    5 -> { val a = receiver as java.lang.Runnable; a.run() }
    // Marks the player to put its state right, then republishes the state.
    7 -> { val a = receiver as com.lormevan.jemrec.playback.SessionPlayer; a.putRight = true; a.invalidateState(); Unit }
    8 -> { val a = receiver as com.lormevan.jemrec.playback.SessionPlayer
          val engine = a.engine
          val player = engine.scope as ExoPlayerImpl?
          if (player != null) {
              val clock = engine.log as PlayClock
              // Resets the clock's markers before seeking, so position tracking starts over from 0
              // at the head of the current item.
              clock.fromMs = 0L
              clock.atMs = -1L
              clock.heldMs = -1L
              clock.dryAtMs = -1L
              clock.resumedAhead = false
              // The seek is skipped when there is no player, but the stop steps below still run.
              player.seekTo(player.currentMediaItemIndex, 5, 0L, false)
          }
          // Records a stop that was neither wanted nor explicit, then releases audio focus.
          // invalidateState comes last so the published state shows all of these changes.
          a.playing = com.lormevan.jemrec.playback.PlaybackRules.Playing(wanted = false, explicit = false)
          a.why = 5
          val focus = a.focus
          (focus.audio as AudioManager).abandonAudioFocusRequest(focus.request as AudioFocusRequest)
          a.invalidateState()
          Unit }
    9 -> { val a = receiver as com.lormevan.jemrec.playback.SessionPlayer; a.failed(); Unit }
    10 -> { val a = receiver as com.lormevan.jemrec.playback.SessionPlayer; a.putRight = true; a.invalidateState(); Unit }
    // Does the same stop as id 8: reset the clock, seek to the start, mark the player not playing,
    // abandon audio focus and republish the state.
    11 -> { val a = receiver as com.lormevan.jemrec.playback.SessionPlayer
           val engine = a.engine
           val player = engine.scope as ExoPlayerImpl?
           if (player != null) {
               val clock = engine.log as PlayClock
               clock.fromMs = 0L
               clock.atMs = -1L
               clock.heldMs = -1L
               clock.dryAtMs = -1L
               clock.resumedAhead = false
               player.seekTo(player.currentMediaItemIndex, 5, 0L, false)
           }
           a.playing = com.lormevan.jemrec.playback.PlaybackRules.Playing(wanted = false, explicit = false)
           a.why = 5
           val focus = a.focus
           (focus.audio as AudioManager).abandonAudioFocusRequest(focus.request as AudioFocusRequest)
           a.invalidateState()
           Unit }
    12 -> { (receiver as com.lormevan.jemrec.playback.SessionPlayer).failed(); Unit }
    // The cast only checks the receiver's type; the result is whatever AdbdState.read returns.
    13 -> { receiver as com.lormevan.jemrec.recorder.ReviveWorld.Live; com.lormevan.jemrec.system.AdbdState.read() }
    14 -> { val c = receiver as com.lormevan.jemrec.ui.AnswerController
        // The heard question is read before askHeard is cleared, so it is passed to takeQuestion
        // before it is dropped. The field is cleared even when it was already null.
        val heard = c._state.value.askHeard
        if (heard != null) com.lormevan.jemrec.answering.AnswerDiagnostics.takeQuestion(c.app, heard)
        c._state.update { it.copy(askHeard = null) }; Unit }
    15 -> { val c = receiver as com.lormevan.jemrec.ui.AnswerController
        // Acts as a toggle: it stops a preview that is playing. Otherwise it starts a preview only
        // when no preview job is active and neither takeListening flag is set.
        if (c._state.value.playing) c.stopPreview()
        else if ((c.previewing?.isActive != true) && !c._state.value.takeListening && !Greeting.takeListening) {
            c.quiet.invoke()
            // Storing the job in previewing means a second call while the job runs does not launch
            // another.
            c.previewing = c.scope.launch { c.runPreview() }
        }; Unit }
    16 -> { val a = receiver as com.lormevan.jemrec.ui.MainViewModel
        a.list.state.update { it.copy(callsNarrowing = CallsNarrowing()) }
        Unit }
    17 -> { val a = receiver as com.lormevan.jemrec.ui.MainViewModel; a.openBatterySettings(); Unit }
    18 -> { val a = receiver as com.lormevan.jemrec.ui.MainViewModel
        val settings = a.settings
        val app = settings.app as Application
        app.getSharedPreferences("jemrec", android.content.Context.MODE_PRIVATE).edit {
            // Saves the current battery wording as dismissed.
            putString("battery_restricted_dismissed_words", BatteryHealth.currentWords(app))
        }
        // The notification cancel runs inside runCatching, so if it throws, the restriction still
        // gets cleared from state.
        runCatching { app.getSystemService(android.app.NotificationManager::class.java).cancel(38) }
        settings.state.update { it.copy(batteryRestricted = null) }; Unit }
    19 -> { val a = receiver as com.lormevan.jemrec.ui.MainViewModel
        val settings = a.settings
        (settings.actions as Actions).run(Action.DEFAULT_FOLDER) { settings.resetToDefaultFolder() }
        Unit }
    20 -> { val a = receiver as com.lormevan.jemrec.ui.MainViewModel
        val settings = a.settings
        (settings.app as Application).getSharedPreferences("jemrec", android.content.Context.MODE_PRIVATE)
            .edit { putBoolean("caller_banner_dismissed", true) }
        settings.state.update { it.copy(callerBannerShown = false) }; Unit }
    21 -> { val a = receiver as com.lormevan.jemrec.ui.MainViewModel; a.list.state.update { it.copy(recordingsNarrowing = RecordingsNarrowing()) }; Unit }
    22 -> { val a = receiver as com.lormevan.jemrec.ui.MainViewModel; a.cancelDeleteSelected(); Unit }
    // Same as id 22: cancels the pending delete of the selection.
    23 -> { val a = receiver as com.lormevan.jemrec.ui.MainViewModel; a.cancelDeleteSelected(); Unit }
    24 -> { val a = receiver as com.lormevan.jemrec.ui.Playback; a.controller?.pause(); Unit }
    25 -> { val a = receiver as com.lormevan.jemrec.ui.RowEvents; a.positionNow() }
    26 -> { val a = receiver as com.lormevan.jemrec.ui.MainViewModel; a.cancelReset(); Unit }
    27 -> { val a = receiver as com.lormevan.jemrec.ui.MainViewModel; a._state.update { it.copy(screen = Screen.TRASH) }; Unit }
    28 -> { val a = receiver as com.lormevan.jemrec.ui.MainViewModel; a.recorder.state.update { it.copy(recording = true) }; Unit }
    else -> { val a = receiver as com.lormevan.jemrec.ui.MainViewModel
        val settings = a.settings
        // The activity is started from an Application context, which is why FLAG_ACTIVITY_NEW_TASK
        // is added. If no app can handle the view intent, the failure is logged and the user is
        // told instead of the exception being thrown.
        runCatching {
            (settings.app as Application).startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/example-dev/example-app/releases/latest"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.exceptionOrNull()?.let { e ->
            Log.w("JemRec", "settings: no app to open the newest release - ".concat(e.javaClass.simpleName))
            (settings.scope as ActionLog).tell("No browser on this phone to open it")
        }
        Unit }
  }
}
