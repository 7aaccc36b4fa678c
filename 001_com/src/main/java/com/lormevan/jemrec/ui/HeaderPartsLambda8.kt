/*
 * Maps button taps to actions on `MainViewModel` and its `answer` object, and `classId` picks
 * which action `invoke` runs. Nearly every branch first plays a haptic cue, either `tap` or
 * `confirm`. Most branches then either change the view model's state through `_state.update` or
 * start work through `launchAction`, `launchActionWhenFree` or a coroutine scope. Some branches
 * also write to the "jemrec" shared preferences, so a flag still holds after the app restarts. The
 * answering-machine branches act on `answer`'s files, preferences and scope.
 */
package com.lormevan.jemrec.ui

import android.content.Context
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.core.content.edit
import androidx.lifecycle.viewModelScope
import com.lormevan.jemrec.answering.AnsweringMachine
import com.lormevan.jemrec.capture.AudioCheck
import com.lormevan.jemrec.capture.SavePlan
import com.lormevan.jemrec.capture.SelfTest
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * One instance always runs the same action, because `classId` is fixed when it is built.
 */
class HeaderPartsLambda8(
    private val feedback: HapticFeedback,
    private val model: MainViewModel,
    private val classId: Byte
) : () -> Any? {
    override fun invoke(): Any? {
        // Any `classId` outside 0..22, negative values included, runs the final `else` branch,
        // which restores everything.
        when (classId.toInt()) {
            0 -> {
                tap(feedback)
                model._state.update { it.copy(screen = Screen.SETTINGS) }
            }
            1 -> {
                tap(feedback)
                model.answer.stopTake()
            }
            2 -> {
                tap(feedback)
                val answer = model.answer
                // The preview is stopped before the greeting file is deleted and the answering
                // machine is switched off.
                answer.stopPreview()
                val app = answer.app
                File(app.filesDir, "greeting.pcm").delete()
                // Saving `answer_on` as false keeps the switch off after a restart, and the state
                // update clears the greeting shown in the UI.
                app.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit { putBoolean("answer_on", false) }
                answer._state.update { it.copy(enabled = false, greeting = null) }
                // The status refresh is launched in `answer.scope`, so it runs after this tap
                // handler has returned.
                answer.scope.launch { answer.refreshStatus() }
            }
            3 -> {
                tap(feedback)
                val answer = model.answer
                val take = answer.take
                // Only one take may run at a time
                if (take == null || !take.isActive) {
                    answer.stopPreview()
                    answer.quiet()
                    answer.take = answer.scope.launch { answer.recordTake() }
                }
            }
            4 -> {
                tap(feedback)
                val app = model.answer.app
                // A missing "answer_stage_one" string is reported as "not run".
                val checks = app.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
                    .getString("answer_stage_one", null)
                val results = AudioCheck.results(app)
                val route = AnsweringMachine.route(app)
                val version = appVersion(app)
                val report = StringBuilder("JemRec $version - answering machine report")
                report.append('\n')
                report.append("Checks: " + (checks ?: "not run"))
                report.append('\n')
                report.append("Route: " + route)
                report.append('\n')
                // Test-call lines are sorted by key; results {b: ok, a: fail} give "Test call on
                // a: fail" and then "Test call on b: ok".
                if (results.isEmpty()) {
                    report.append("Test calls: none yet\n")
                } else {
                    for ((key, verdict) in results.entries.sortedBy { it.key }) {
                        report.append("Test call on " + key + ": " + verdict)
                        report.append('\n')
                    }
                }
                // `trimEnd` removes the newline left after the last line before the report is
                // copied.
                reportToClipboard(app, "JemRec answering machine report", report.toString().trimEnd())
            }
            5 -> {
                tap(feedback)
                // The dismissal is saved to preferences so the banner stays hidden after a
                // restart, and it is also hidden at once in state.
                model.application.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit { putBoolean("caller_banner_dismissed", true) }
                model._state.update { it.copy(showCallerBanner = false) }
            }
            6 -> {
                confirm(feedback)
                // The confirm dialog closes before the deletion is queued.
                model._state.update { it.copy(confirmDelete = false) }
                model.launchActionWhenFree("delete recordings") { model.deleteSelected() }
            }
            7 -> {
                tap(feedback)
                model.cancelConversion()
            }
            8 -> {
                tap(feedback)
                model.rememberSelectHintSeen()
                model._state.update { it.copy(selectHintSeen = true) }
            }
            9 -> {
                tap(feedback)
                model.clearSelection()
            }
            10 -> {
                tap(feedback)
                val picked = model._state.value.let { st -> st.recordings.filter { it.name in st.selected } }
                if (picked.isNotEmpty()) {
                    // Any unkept item makes every picked item kept, and only a fully kept
                    // selection is unkept. With A kept and B not kept, `makeKept` is true.
                    val makeKept = picked.any { !it.kept }
                    SavePlan.set(model.application, picked.map { it.name }, makeKept)
                    model._state.update { it.copy(selecting = false, selected = emptySet()) }
                    model.refresh()
                    // Only items whose kept flag actually changes are passed on; in the example
                    // above that is just B.
                    val toFile = picked.filter { it.kept != makeKept }
                    // The selection is cleared and the list refreshed before the file work starts
                    // on `Dispatchers.IO`.
                    model.viewModelScope.launch(Dispatchers.IO) { model.keepInFiles(toFile) }
                }
            }
            11 -> {
                tap(feedback)
                model._state.update { it.copy(confirmDelete = true) }
            }
            12 -> {
                tap(feedback)
                model.back()
            }
            13 -> {
                tap(feedback)
                model.stopPlayback()
            }
            14 -> {
                tap(feedback)
                val application = model.application
                model.viewModelScope.launch { SelfTest.run(application) }
            }
            15 -> {
                confirm(feedback)
                model._state.update { it.copy(confirmStartFresh = false) }
                model.launchActionWhenFree("start fresh") { model.resetAll() }
            }
            16 -> {
                tap(feedback)
                model.launchAction("self test") { model.runSelfTest() }
            }
            17 -> {
                tap(feedback)
                model.launchAction("start recorder") { model.startRecorder() }
            }
            18 -> {
                tap(feedback)
                model.launchAction("connect") { model.connect() }
            }
            19 -> {
                tap(feedback)
                model.launchAction("pair from the shade") { model.pairFromShade() }
            }
            20 -> {
                tap(feedback)
                model.launchAction("check setup") { model.checkSetup() }
            }
            21 -> {
                tap(feedback)
                model._state.update { it.copy(restoreSelection = true) }
            }
            22 -> {
                confirm(feedback)
                model._state.update { it.copy(restoreSelection = false) }
                // `trashed` is read after the update; if it is empty the dialog still closes but
                // nothing is deleted.
                val trashed = model._state.value.trashed
                if (trashed.isNotEmpty()) {
                    model.launchActionWhenFree("delete for good") { model.deleteForGood(trashed) }
                }
            }
            else -> {
                tap(feedback)
                model.launchAction("restore all") { model.restoreAll() }
            }
        }
        // Every branch ends here, so `invoke` always returns `Unit`.
        return Unit
    }
}
