/*
 * Each private class is a no-argument function object used as a home-screen click handler. It
 * plays a haptic tap, or a confirm pulse after a confirmation dialog, then reads or changes state
 * on MainViewModel and its answer, list, recorder and trash parts. State is changed with
 * MutableStateFlow.update and copy, so each handler swaps in a new state value. Longer work goes
 * either to a coroutine scope or to an actions runner keyed by an Action value. Confirmed steps
 * come in pairs: one handler raises a confirming flag, and a later handler clears it and does the
 * work.
 */
package com.lormevan.jemrec.ui

import android.content.Context
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.lormevan.jemrec.answering.AnswerDiagnostics
import com.lormevan.jemrec.answering.AnsweringMachine
import com.lormevan.jemrec.answering.Greeting
import com.lormevan.jemrec.recordings.SavePlan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Click handlers of the home screen. Each gives haptic feedback, then acts on the [MainViewModel].
 */

private class HomeScreenActionLambda(private val feedback: HapticFeedback, private val model: MainViewModel) : () -> Unit {
    override fun invoke() {
        tap(feedback); model.clearSelection()
    }
}

private class SettingsActionLambda(private val feedback: HapticFeedback, private val model: MainViewModel) : () -> Unit {
    override fun invoke() {
        // Stops the greeting take now being recorded.
        tap(feedback); model.answer.stopTake()
    }
}

/**
 * Deletes the greeting and switches answering off in the same step.
 */
private class SettingsActionLambda1(private val feedback: HapticFeedback, private val model: MainViewModel) : () -> Unit {
    override fun invoke() {
        tap(feedback); model.answer.deleteGreeting()
    }
}

/**
 * Starts recording a new greeting take, unless a take or greeting job is already busy.
 */
private class SettingsActionLambda3(private val feedback: HapticFeedback, private val model: MainViewModel) : () -> Unit {
    override fun invoke() {
        tap(feedback); model.answer.startTake()
    }
}

/**
 * Builds a plain-text answering report and copies it to the clipboard.
 */
private class SettingsActionLambda4(private val feedback: HapticFeedback, private val model: MainViewModel) : () -> Unit {
    override fun invoke() {
        tap(feedback)
        val app = model.answer.app
        val prefs = app.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
        val stage = prefs.getString("answer_stage_one", null)
        val verdicts = AnswerDiagnostics.results(app)
        val route = AnsweringMachine.route(app)
        val version = appVersion(app)
        val throughMixer = AnswerDiagnostics.mixerTypes(app)
        val text = buildString {
            appendLine("JemRec $version - answering machine report")
            // Shows "not run" when the stage preference was never written.
            appendLine("Checks: ${stage ?: "not run"}")
            appendLine("Route: $route")
            // toSortedMap orders the lines by type key, so the same results always print in the
            // same order.
            if (verdicts.isEmpty()) appendLine("Test calls: none yet") else verdicts
                .toSortedMap()
                .forEach { (type, verdict) ->
                    val mixer = if (type in throughMixer) " (through the mixer)" else ""
                    // For example, a type listed in throughMixer gives "Test call on <type>:
                    // <verdict> (through the mixer)".
                    appendLine("Test call on $type: $verdict$mixer")
                }
        }.trimEnd()
        reportToClipboard(app, "JemRec answering machine report", text)
    }
}

private class SettingsActionLambda5(private val feedback: HapticFeedback, private val model: MainViewModel) : () -> Unit {
    override fun invoke() {
        tap(feedback); model._state.update { it.copy(screen = Screen.SETTINGS) }
    }
}

private class RecordingsListActionLambda(private val feedback: HapticFeedback, private val model: MainViewModel) : () -> Unit {
    override fun invoke() {
        confirm(feedback)
        val list = model.list
        // The dialog closes before the delete starts, even if nothing ends up being deleted.
        list.state.update { it.copy(confirmingDelete = false) }
        val ui = list.state.value
        // Only the recordings that claims.take returns are deleted; if it returns none, no action
        // runs.
        val victims = list.claims.take(ui.recordings.filter { it.name in ui.selected })
        if (victims.isNotEmpty()) list.actions.run(Action.DELETE_SELECTED) { list.deleteRecordings(victims) }
    }
}

private class RecordingsListActionLambda1(private val feedback: HapticFeedback, private val model: MainViewModel) : () -> Unit {
    override fun invoke() {
        tap(feedback)
        val list = model.list
        // The hint is stored as seen and also set in state, so the screen updates without a
        // reload.
        list.rememberSelectHintSeen()
        list.state.update { it.copy(selectHintSeen = true) }
    }
}

/**
 * Toggles the kept flag of the selected recordings and leaves selection mode.
 */
private class RecordingsListActionLambda2(private val feedback: HapticFeedback, private val model: MainViewModel) : () -> Unit {
    override fun invoke() {
        tap(feedback)
        val list = model.list
        val ui = list.state.value
        val chosen = ui.recordings.filter { it.name in ui.selected }
        if (chosen.isEmpty()) return
        // Keep them all unless every chosen one is kept already; then unkeep them all.
        val keep = !chosen.all { it.kept }
        SavePlan.set(list.app, chosen.map { it.name }, keep)
        // Selection mode ends once the plan is saved.
        list.state.update { it.copy(selecting = false, selected = emptySet()) }
        list.reading.refresh()
        // Only recordings whose flag really changes go on; in the first example, just the one that
        // was not kept.
        val changed = chosen.filter { it.kept != keep }
        // applyKept runs on the IO dispatcher, off the click thread.
        list.scope.launch(Dispatchers.IO) { list.applyKept(changed) }
    }
}

private class RecordingsListActionLambda3(private val feedback: HapticFeedback, private val model: MainViewModel) : () -> Unit {
    override fun invoke() {
        // Opens the delete confirmation; RecordingsListActionLambda carries out the delete.
        tap(feedback); model.list.state.update { it.copy(confirmingDelete = true) }
    }
}

private class RecorderActionLambda(private val feedback: HapticFeedback, private val model: MainViewModel) : () -> Unit {
    override fun invoke() {
        tap(feedback); model.back()
    }
}

private class RecorderActionLambda1(private val feedback: HapticFeedback, private val model: MainViewModel) : () -> Unit {
    override fun invoke() {
        tap(feedback)
        val application = model.application
        // application is read here, outside the action block, and the block uses that value.
        model.actions.run(Action.COPY_REPORT) { callReportToClipboard(application) }
    }
}

private class RecorderActionLambda2(private val feedback: HapticFeedback, private val model: MainViewModel) : () -> Unit {
    override fun invoke() {
        confirm(feedback)
        val recorder = model.recorder
        // Closes the start-fresh dialog before starting fresh.
        recorder.state.update { it.copy(confirmingStartFresh = false) }
        recorder.actions.run(Action.START_FRESH) { recorder.startFresh() }
    }
}

private class SelfTestActionLambda(private val feedback: HapticFeedback, private val model: MainViewModel) : () -> Unit {
    override fun invoke() {
        // The self test runs through the actions runner under SELF_TEST.
        tap(feedback); model.actions.run(Action.SELF_TEST) { model.runSelfTest() }
    }
}

private class StartRecorderActionLambda(private val feedback: HapticFeedback, private val model: MainViewModel) : () -> Unit {
    override fun invoke() {
        tap(feedback)
        val recorder = model.recorder
        recorder.actions.run(Action.START_RECORDER) { recorder.startRecorder() }
    }
}

private class RecorderActionLambda3(private val feedback: HapticFeedback, private val model: MainViewModel) : () -> Unit {
    override fun invoke() {
        tap(feedback)
        val recorder = model.recorder
        recorder.actions.run(Action.DEVELOPER_OPTIONS_ON) { recorder.setDeveloperOptionsOn() }
    }
}

private class RecorderActionLambda4(private val feedback: HapticFeedback, private val model: MainViewModel) : () -> Unit {
    override fun invoke() {
        tap(feedback)
        val recorder = model.recorder
        recorder.actions.run(Action.PAIR_FROM_SHADE) { recorder.pairFromShade() }
    }
}

private class RecorderActionLambda5(private val feedback: HapticFeedback, private val model: MainViewModel) : () -> Unit {
    override fun invoke() {
        tap(feedback)
        val recorder = model.recorder
        // Only one reconnect at a time.
        if (recorder.reconnecting.compareAndSet(false, true)) {
            recorder.actions.run(Action.CONNECT) { recorder.reconnectNow() }
        }
    }
}

private class RecorderActionLambda6(private val feedback: HapticFeedback, private val model: MainViewModel) : () -> Unit {
    override fun invoke() {
        // Cancels the conversion in progress.
        tap(feedback); model.cancelConversion()
    }
}

private class TrashScreenActionLambda(private val feedback: HapticFeedback, private val model: MainViewModel) : () -> Unit {
    override fun invoke() {
        // Opens the empty-trash confirmation; TrashScreenActionLambda1 does the deleting.
        tap(feedback); model.trash.state.update { it.copy(confirmingEmptyTrash = true) }
    }
}

private class TrashScreenActionLambda1(private val feedback: HapticFeedback, private val model: MainViewModel) : () -> Unit {
    override fun invoke() {
        confirm(feedback)
        val trash = model.trash
        trash.state.update { it.copy(confirmingEmptyTrash = false) }
        // All trashed items are offered to claims.take, and only the returned ones are deleted for
        // good.
        val victims = trash.claims.take(trash.state.value.trashed)
        if (victims.isNotEmpty()) trash.actions.run(Action.DELETE_FOR_GOOD) { trash.deleteForGood(victims) }
    }
}

private class TrashScreenActionLambda2(private val feedback: HapticFeedback, private val model: MainViewModel) : () -> Unit {
    override fun invoke() {
        tap(feedback)
        val trash = model.trash
        // Restores every trashed item through the RESTORE_ALL action.
        trash.actions.run(Action.RESTORE_ALL) { trash.restoreAll() }
    }
}
