/*
 * Draws one of three settings rows, chosen by classId: 0 is the exact call tracking switch, 1 the
 * answering machine switch and any other value the checks row. Case 0 treats state as the
 * settings' writable dialog state and passes it to SettingsChangeHandler, which may open a
 * confirming dialog instead of switching. The other cases read state as an AnswerUi. UiState
 * supplies the call tracking flag, the marks and recorder status, and whether the daemon is
 * running.
 */
package com.lormevan.jemrec.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/** The exact call tracking, answering machine and checks rows. */
internal class SettingsSwitchRows(
    private val state: State<Any?>,
    private val state1: UiState,
    private val model: MainViewModel,
    private val classId: Byte
) {
    /**
     * Case 0 = exact call tracking, handed the settings' dialog state; 1 = answering machine and
     * 2 = checks, handed the answering state.
     */
    @Composable
    operator fun invoke() {
        when (classId.toInt()) {
            // Case 0 needs state to be a MutableState for the cast. The handler is remembered with
            // model and state as keys, so it is rebuilt only when one of them changes.
            0 ->
            SwitchRow(
                headline = "Exact call tracking",
                checked = state1.callTracking,
                onCheckedChange =
                    remember(model, state) { SettingsChangeHandler(model, state as MutableState<Any?>, 0.toByte()) },
                description =
                    if (state1.callTracking) "Starts each recording at the answer, and skips calls nobody answered"
                    else "Recordings start when a call does, ringing included",
                icon = Icons.Default.Phone
            )
            1 ->
                {
                    // Cases 1 and 2 need state to hold an AnswerUi; any other value makes the cast
                    // throw.
                    val answering = state.value as AnswerUi
                    val blocked = answering.blocked
                    // The emergency pause only counts while the machine is on.
                    val pausedUntil = answering.pausedUntil?.takeIf { answering.enabled }
                    // The first matching case wins: a blocking reason shows only while the machine
                    // is off, then an active pause, then the delay. For example, enabled with no
                    // pause and a delay of 5 gives "after 5 seconds".
                    val description =
                        when {
                            blocked != null && !answering.enabled -> blocked
                            pausedUntil != null ->
                                "Paused after an emergency call, until " + pauseEnd(pausedUntil)
                            answering.enabled ->
                                "Answers the phone calls you don't take, after ${answering.delay} seconds"
                            else -> "Off"
                        }
                    // stageOne?.possible != false holds when stageOne is null or possible. The
                    // error colour therefore shows when a pause is active, or when blocked is set
                    // and stageOne exists with possible false.
                    val descriptionColor =
                        if ((blocked == null || answering.stageOne?.possible != false) && pausedUntil == null)
                            MaterialTheme.colorScheme.onSurfaceVariant
                        else MaterialTheme.colorScheme.error
                    val mark =
                        headerMark(Marked.ANSWERING, marks(state1, answering.enabled), recorderStatus(state1))
                    val answer = model.answer
                    // While the machine is on, the switch stays usable even when blocked, so a
                    // blocked machine that is on can still be switched off. While it is off, a
                    // blocking reason disables the switch.
                    SwitchRow(
                        headline = "Answering machine",
                        checked = answering.enabled,
                        onCheckedChange = remember(answer) { answer::setEnabled },
                        description = description,
                        descriptionColor = descriptionColor,
                        enabled = answering.enabled || blocked == null,
                        mark = mark
                    )
                }
            else ->
                {
                    val answering = state.value as AnswerUi
                    val stageOne = answering.stageOne
                    // Checking wins over any earlier result. A failed stageOne shows its problem
                    // text, and that failure alone turns the description red.
                    val description =
                        when {
                            answering.checking -> "Checking..."
                            stageOne == null -> "Not run yet - tap to run"
                            stageOne.possible ->
                                "Passed: this phone can play a greeting into a call. A test call tells for sure."
                            else -> stageOne.problem
                        }
                    val descriptionColor =
                        if (stageOne != null && !stageOne.possible) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurfaceVariant
                    val answer = model.answer
                    // The row cannot be tapped during a check or while the daemon is not running.
                    // One click lambda is remembered for each answer object.
                    SettingsRow(
                        headline = "Checks",
                        description = description,
                        icon = Icons.Default.Build,
                        descriptionColor = descriptionColor,
                        onClick = remember<() -> Unit>(answer) { { answer.runChecks() } },
                        enabled = !answering.checking && state1.daemonRunning
                    )
                }
        }
    }
}
