/*
 * Bundles many one-argument callbacks into one function-reference class. invoke switches on
 * classId, casts the bound receiver and the argument to the types that branch expects, and runs
 * that branch's action, so a wrong receiver or argument type throws ClassCastException. Most
 * branches act on a MainViewModel: they save a choice to the private "jemrec" shared preferences,
 * fold it into a state flow with update, and sometimes queue follow-up work through
 * settings.actions or a coroutine scope. The other branches forward to Compose clickable and text
 * nodes, Room's InvalidationTracker, CallMonitorService and the answering controllers.
 */
package com.lormevan.jemrec.ui

import android.app.NotificationManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.view.KeyCharacterMap

import androidx.compose.foundation.AbstractClickableNode
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.text.TextFieldKeyInput
import androidx.compose.foundation.text.contextmenu.builder.TextContextMenuBuilderScope
import androidx.compose.foundation.text.contextmenu.data.TextContextMenuComponent
import androidx.compose.foundation.text.contextmenu.modifier.TextContextMenuGestureNode
import androidx.compose.foundation.text.contextmenu.provider.LocalTextContextMenuDropdownProvider
import androidx.compose.foundation.text.platformDefaultKeyMapping
import androidx.compose.foundation.text.selection.TextFieldPreparedSelection
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.text.input.CommitTextCommand
import androidx.room.InvalidationTracker

import com.lormevan.jemrec.answering.AnsweringMachine
import com.lormevan.jemrec.calls.AfterCall
import com.lormevan.jemrec.calls.NotificationHealth
import com.lormevan.jemrec.capture.CallMonitorService
import com.lormevan.jemrec.capture.LastCallReport
import com.lormevan.jemrec.capture.RecordingMode
import com.lormevan.jemrec.playback.PlayThrough
import com.lormevan.jemrec.playback.PlaybackRules
import com.lormevan.jemrec.playback.SessionPlayer
import com.lormevan.jemrec.playback.SoundPosition
import com.lormevan.jemrec.recordings.FileNames.Format
import com.lormevan.jemrec.recordings.RecordingQuality
import com.lormevan.jemrec.system.BatteryHealth

import kotlin.concurrent.withLock
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Hands the reference metadata to FunctionReferenceImpl, whose receiver is the bound object every
 * branch casts. Implementing Function1 lets one instance go wherever a one-argument lambda is
 * expected.
 */
class SetFileNamesReference(
  arity: Int,
  receiver: Any?,
  owner: Class<*>?,
  name: String?,
  signature: String?,
  flags: Int,
  // Which bound function this reference stands for.
  val classId: Byte
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), Function1<Any?, Any?> {

  /**
   * MutableStateFlow.update may rerun its lambda when another writer races it, so stillShown is
   * recomputed inside the lambda from the narrowed copy rather than from a value read beforehand.
   */
  private fun invokeNarrowingOf(p1: String): Any {
            val model = receiver as MainViewModel
            val list = model.list
            list.state.update {
              val narrowed = it.copy(recordingsNarrowing = it.recordingsNarrowing.copy(search = p1))
              narrowed.copy(stillShown = stillShown(narrowed))
            }
            return Unit
          }

  private fun invokeFileNamesDialog(p1: Format): Any {
            val model = receiver as MainViewModel
            val settings = model.settings
            // Mode 0 is Context.MODE_PRIVATE. apply() writes to disk asynchronously, so the state
            // update below does not wait for the write.
            settings.app.getSharedPreferences("jemrec", 0).edit().putString("file_names", p1.name).apply()
            settings.state.update { it.copy(fileNames = p1) }
            return Unit
          }

  private fun invokeSettingsQuality(p1: RecordingQuality): Any {
            val model = receiver as MainViewModel
            val settings = model.settings
            settings.app.getSharedPreferences("jemrec", 0).edit().putString("recording_quality", p1.name).apply()
            settings.state.update { it.copy(recordingQuality = p1) }
            // The quality is saved and published before tellRecorderQuality is queued under
            // Action.TELL_RECORDER.
            settings.actions.run(Action.TELL_RECORDER) { settings.tellRecorderQuality() }
            return Unit
          }

  private fun invokeSettingsPlayThrough(p1: PlayThrough): Any {
            val model = receiver as MainViewModel
            val settings = model.settings
            settings.app.getSharedPreferences("jemrec", 0).edit().putString("play_through", p1.name).apply()
            settings.state.update { it.copy(playThrough = p1) }
            val ear = model.playback.ear
            // When ear.earpiece is false the ear gets LOUDSPEAKER whatever p1 is. The saved
            // preference and the settings state keep p1 either way, so they can differ from what
            // the ear uses.
            ear.set(ear.facts.copy(playThrough = if (!ear.earpiece) PlayThrough.LOUDSPEAKER else p1))
            return Unit
          }

  /**
   * Stores the mode through LastCallReport rather than the shared preferences used by the other
   * setters, and recomputes the notification and battery notices in the same state update as the
   * switch.
   */
  private fun invokeAutomaticRecording(p1: Boolean): Any {
            val model = receiver as MainViewModel
            val settings = model.settings
            val app = settings.app
            LastCallReport.set(app, if (p1) RecordingMode.AUTOMATIC else RecordingMode.ON_DEMAND)
            settings.state.update {
              it.copy(
                  notificationHealth = NotificationHealth.notice(app, it.notificationSwitches),
                  batteryNotice = BatteryHealth.notice(app, it.batteryRestricted),
                  automaticRecording = p1
              )
            }
            // Each toggle starts a new named thread so the battery check does not block the
            // caller. The recorder is told the new mode without waiting for that thread.
            Thread({ settings.refreshBatteryHealth() }, "jemrec-battery").start()
            settings.actions.run(Action.TELL_RECORDER) { settings.tellRecorderMode() }
            return Unit
          }

  private fun invokeBothEars(p1: Boolean): Any {
            val model = receiver as MainViewModel
            val settings = model.settings
            settings.app.getSharedPreferences("jemrec", 0).edit().putBoolean("both_ears", p1).apply()
            settings.state.update { it.copy(bothEars = p1) }
            return Unit
          }

  /**
   * Turning the notice off also removes any matching notices already showing. Turning it on only
   * saves the flag and state.
   */
  private fun invokeAfterCallNotice(p1: Boolean): Any {
            val model = receiver as MainViewModel
            val settings = model.settings
            val app = settings.app
            app.getSharedPreferences("jemrec", 0).edit().putBoolean("after_call_notice", p1).apply()
            if (!p1) {
              // Clear after-call notices still shown, but leave problem notices alone.
              val manager = app.getSystemService(NotificationManager::class.java)!!
              // activeNotifications lists only this app's notifications. Only those with id 33 on
              // a channel other than "jemrec.problem.v1" are cancelled.
              manager.activeNotifications
                  .filter { it.id == 33 && it.notification.channelId != "jemrec.problem.v1" }
                  .forEach { manager.cancel(it.id) }
            }
            settings.state.update { it.copy(afterCallNotice = p1) }
            return Unit
          }

  /**
   * Maps the result code to the tile flag: 0 means not added, 1 or 2 mean added, and any other
   * value returns before anything is saved.
   */
  private fun invokeQuickSettings(p1: Int): Any {
            val model = receiver as MainViewModel
            val settings = model.settings
            val added = when (p1) {
              0 -> false
              1, 2 -> true
              else -> return Unit
            }
            setAdded(settings.app, added)
            settings.state.update { it.copy(tileAdded = added) }
            // Only code 1 also sends the message; code 2 sets the same flag silently.
            if (p1 == 1) {
              settings.scope.tell("it is in your Quick Settings panel already")
            }
            return Unit
          }

  /**
   * Most branches return Unit. Branch 0 returns the source's result, or null when
   * SoundPosition.source is null. Branch 2 returns whether the key event was handled, and branch 9
   * returns what Greeting.preview gives.
   */
  override fun invoke(p1: Any?): Any? {
    when (classId.toInt()) {
      0 -> return SoundPosition.source?.invoke(p1 as String)
      // Focus change on a clickable node. Gaining focus only prepares the indication and
      // interaction source; losing it cancels every press still held.
      1 -> {
        val focused = p1 as Boolean
        val node = receiver as AbstractClickableNode
        val currentKeyPressInteractions = node.currentKeyPressInteractions
        if (focused) {
          node.initializeIndicationAndInteractionSourceIfNeeded()
        } else {
          if (node.interactionSource != null) {
            // Each Cancel is emitted from its own launched coroutine, which runs after the map is
            // cleared below. The press is captured as the lambda parameter before that.
            currentKeyPressInteractions.forEachValue { press ->
              node.coroutineScope.launch {
                node.interactionSource?.emit(PressInteraction.Cancel(press))
              }
            }
            // Copied to a local because the field is nulled right after, before the launched
            // coroutine reads it.
            val indirectPointerPressInteraction = node.indirectPointerPressInteraction
            if (indirectPointerPressInteraction != null) {
              node.coroutineScope.launch {
                node.interactionSource?.emit(PressInteraction.Cancel(indirectPointerPressInteraction))
              }
            }
          }
          currentKeyPressInteractions.clear()
          node.indirectPointerPressInteraction = null
          // The map and field are reset even when there is no interaction source, so no stale
          // press survives the focus loss.
          node.onCancelKeyInput()
        }
        return Unit
      }
      // Key input for a text field. A printable ACTION_DOWN becomes a text commit; otherwise a
      // key-down is mapped to an editing or navigation command.
      2 -> {
        val keyEvent = p1 as KeyEvent
        val nativeKeyEvent = keyEvent.nativeKeyEvent
        val input = receiver as TextFieldKeyInput
        val preparedSelectionState = input.preparedSelectionState
        val editable = input.editable
        var command: CommitTextCommand? = null
        if (nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN &&
            !Character.isISOControl(nativeKeyEvent.unicodeChar)) {
          val keyCombiner = input.keyCombiner
          val unicodeChar = nativeKeyEvent.unicodeChar
          val codePoint: Int?
          if (unicodeChar and KeyCharacterMap.COMBINING_ACCENT != 0) {
            // A dead key: remember it and wait for the next character.
            keyCombiner.deadKeyCode = unicodeChar and KeyCharacterMap.COMBINING_ACCENT_MASK
            codePoint = null
          } else {
            val deadKeyCode = keyCombiner.deadKeyCode
            if (deadKeyCode != null) {
              keyCombiner.deadKeyCode = null
              // getDeadChar merges the stored accent with this character, so a dead acute followed
              // by e gives é. A result of 0 means no merge exists, and the plain character is
              // committed without the accent.
              val deadChar = KeyCharacterMap.getDeadChar(deadKeyCode, unicodeChar)
              codePoint = if (deadChar == 0) unicodeChar else deadChar
            } else {
              codePoint = unicodeChar
            }
          }
          if (codePoint != null) {
            // appendCodePoint writes two UTF-16 units for code points above U+FFFF. A cursor
            // position of 1 places the cursor after the inserted text.
            command = CommitTextCommand(StringBuilder().appendCodePoint(codePoint).toString(), 1)
          }
        }
        // A dead key leaves command null, so that same event then falls through to the key-command
        // mapping below.
        val handled: Boolean
        if (command != null) {
          if (editable) {
            input.apply(listOf(command))
            // Clearing cachedX makes the next vertical move measure its x position from the new
            // cursor.
            preparedSelectionState.cachedX = null
            handled = true
          } else {
            // A read-only field reports the typed character as unhandled, so the event can
            // propagate.
            handled = false
          }
        } else if (keyEvent.type == KeyEventType.KeyDown) {
          val keyCommand = platformDefaultKeyMapping.map(keyEvent)
          // Commands that only move or select still run on a read-only field; text-editing
          // commands run only when the field is editable.
          if (keyCommand != null && (!keyCommand.editsText || editable)) {
            val consumed = Ref.BooleanRef()
            // consumed starts true, and its final value is what is returned. The event therefore
            // counts as handled unless the lambda from runKeyCommand sets it false.
            consumed.element = true
            val value = input.value
            val selection = TextFieldPreparedSelection(
                value, input.offsetMapping, input.state.layoutResult, preparedSelectionState)
            runKeyCommand(keyCommand, input, consumed).invoke(selection)
            // onValueChange fires only when the text or selection actually changed, so plain no-op
            // commands cause no value callback.
            if (selection.selection != value.selection || selection.annotatedString != value.annotatedString) {
              input.onValueChange(value.copy(annotatedString = selection.annotatedString, selection = selection.selection))
            }
            // Set after every mapped command, including ones that changed nothing.
            input.undoManager.forceNextSnapshot = true
            handled = consumed.element
          } else {
            handled = false
          }
        } else {
          handled = false
        }
        return handled
      }
      // Opens the text context menu at the given offset only when a dropdown provider is present
      // in the composition locals; otherwise the call does nothing.
      3 -> {
        val position = p1 as Offset
        val node = receiver as TextContextMenuGestureNode
        val provider = node.currentValueOf(LocalTextContextMenuDropdownProvider)
        if (provider != null) {
          val dataProvider = node.ClickTextContextMenuDataProvider(position)
          node.coroutineScope.launch { provider.showTextContextMenu(dataProvider) }
        }
        return Unit
      }
      4 -> {
        @Suppress("UNCHECKED_CAST")
        (receiver as TextContextMenuBuilderScope).filters.add(p1 as (TextContextMenuComponent) -> Boolean)
        return Unit
      }
      5 -> {
        @Suppress("UNCHECKED_CAST")
        val tableIds = p1 as Set<Int>
        val tracker = receiver as InvalidationTracker
        // Observers are copied under the lock and notified after it is released. An observer that
        // adds or removes observers while being notified then cannot alter the list being walked.
        val observers = tracker.observerMapLock.withLock { tracker.observerMap.values.toList() }
        val iterator = observers.iterator()
        while (iterator.hasNext()) {
          iterator.next().notifyByTableIds(tableIds)
        }
        return Unit
      }
      // Marks the service as not recording, but only when no call is in progress. Both the check
      // and the flag writes happen under the standDown lock so they cannot interleave with another
      // holder.
      6 -> {
        val reason = p1 as String
        val service = receiver as CallMonitorService
        val callInProgress = synchronized(service.standDown) {
          val busy = service.callInProgress
          if (!busy) {
            service.recordingNow = false
            service.notRecording = true
          }
          busy
        }
        if (!callInProgress) {
          // Any Throwable from startForegroundCompat is dropped so the not-recorded notice below
          // is still posted.
          try {
            service.startForegroundCompat()
          } catch (e: Throwable) {
          }
        }
        // Posted whether or not a call was in progress.
        AfterCall.postNotRecorded(service, reason, "Call not recorded")
        return Unit
      }
      9 -> {
        return com.lormevan.jemrec.answering.Greeting.preview(p1 as ByteArray)
      }
      10 -> {
        (receiver as AnswerController).told(p1 as String)
        return Unit
      }
      11 -> {
        (receiver as AnswerController).setSim(p1 as String)
        return Unit
      }
      12 -> {
        (receiver as AnswerController).setEnabled(p1 as Boolean)
        return Unit
      }
      13 -> {
        (receiver as AnswerController).setDelay((p1 as Number).toInt())
        return Unit
      }
      14 -> {
        (receiver as AnswerController).setDndShort(p1 as Boolean)
        return Unit
      }
      15 -> {
        (receiver as ActionLog).say(p1 as String)
        return Unit
      }
      16 -> {
        (receiver as ActionLog).tell(p1 as String)
        return Unit
      }
      // Calls-list chips, chosen by the chip kind's ordinal. Ordinal 0 opens search, or closes it
      // and clears its text. Ordinals 1, 3, 4 and 5 flip one flag each, ordinal 2 changes nothing,
      // and any other ordinal throws.
      17 -> {
        val chip = p1 as ListChip
        val model = receiver as MainViewModel
        model.list.state.update { state ->
          var narrowing = state.callsNarrowing
          when (chip.kind.ordinal) {
            0 -> narrowing = if (narrowing.searchOpen) {
              narrowing.copy(search = "", searchOpen = false)
            } else {
              narrowing.copy(searchOpen = true)
            }
            1 -> narrowing = narrowing.copy(favorites = !narrowing.favorites)
            2 -> {}
            3 -> narrowing = narrowing.copy(kept = !narrowing.kept)
            4 -> narrowing = narrowing.copy(messages = !narrowing.messages)
            5 -> narrowing = narrowing.copy(notRecorded = !narrowing.notRecorded)
            else -> throw NoWhenBranchMatchedException()
          }
          // Unlike the recordings branch, stillShown is not recomputed here.
          state.copy(callsNarrowing = narrowing)
        }
        return Unit
      }
      // Recordings-list chips. They follow the calls mapping except that ordinal 2 toggles the
      // chip's source and ordinal 5 changes nothing.
      18 -> {
        val chip = p1 as ListChip
        val model = receiver as MainViewModel
        model.list.state.update { state ->
          var narrowing = state.recordingsNarrowing
          val sources = narrowing.sources
          when (chip.kind.ordinal) {
            0 -> narrowing = if (narrowing.searchOpen) {
              narrowing.copy(search = "", searchOpen = false)
            } else {
              narrowing.copy(searchOpen = true)
            }
            1 -> narrowing = narrowing.copy(favorites = !narrowing.favorites)
            2 -> {
              val source = chip.source
              if (source != null) {
                // Toggles set membership: with sources {A}, chip A gives {} and chip B gives {A,
                // B}. A chip with a null source leaves the set unchanged.
                narrowing = narrowing.copy(sources = if (sources.contains(source)) sources - source else sources + source)
              }
            }
            3 -> narrowing = narrowing.copy(kept = !narrowing.kept)
            4 -> narrowing = narrowing.copy(messages = !narrowing.messages)
            5 -> {}
            else -> throw NoWhenBranchMatchedException()
          }
          val narrowed = state.copy(recordingsNarrowing = narrowing)
          // Recomputed from the copy that already holds the new narrowing, so the shown list
          // follows the chip in the same emission.
          narrowed.copy(stillShown = stillShown(narrowed))
        }
        return Unit
      }
      19 -> {
        val search = p1 as String
        val model = receiver as MainViewModel
        // Only the search text changes; stillShown is left as it was.
        model.list.state.update { it.copy(callsNarrowing = it.callsNarrowing.copy(search = search)) }
        return Unit
      }
      20 -> return invokeNarrowingOf(p1 as String)
      21 -> return invokeFileNamesDialog(p1 as Format)
      22 -> {
        val on = p1 as Boolean
        val settings = (receiver as MainViewModel).settings
        // Saving messenger names is handed to settings.actions under Action.MESSENGER_NAMES; this
        // branch updates no state itself.
        settings.actions.run(Action.MESSENGER_NAMES) { settings.saveVoipNames(on) }
        return Unit
      }
      23 -> return invokeSettingsQuality(p1 as RecordingQuality)
      24 -> return invokeSettingsPlayThrough(p1 as PlayThrough)
      25 -> return invokeAutomaticRecording(p1 as Boolean)
      26 -> return invokeBothEars(p1 as Boolean)
      27 -> return invokeAfterCallNotice(p1 as Boolean)
      28 -> return invokeQuickSettings((p1 as Number).toInt())
      else -> {
        // Taken by any classId not matched above. The choice is saved and published first, then
        // applyStartWithoutWifi runs in the recorder's scope without blocking the caller.
        val startWithoutWifi = p1 as Boolean
        val recorder = (receiver as MainViewModel).recorder
        recorder.app.getSharedPreferences("jemrec", 0).edit().putBoolean("start_without_wifi", startWithoutWifi).apply()
        recorder.state.update { it.copy(startWithoutWifi = startWithoutWifi) }
        recorder.scope.launch { recorder.applyStartWithoutWifi() }
        return Unit
      }
    }
  }
}
