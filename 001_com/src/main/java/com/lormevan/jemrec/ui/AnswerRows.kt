/*
 * Builds the answering-machine settings rows, each reading the current AnswerUi through a Compose
 * State so that the row recomposes when that state changes. Each row turns fields of the state
 * into a headline, a description and, where a problem shows, the error colour. Most rows hand a
 * tap back to the caller through onClick. The switch row and the greeting row instead call the
 * view model's answer controller directly. None of the rows keeps state of its own.
 */
package com.lormevan.jemrec.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun AnswerSwitchRow(answer: State<AnswerUi>, state: UiState, model: MainViewModel) {
    val value = answer.value
    val blocked = value.blocked
    // The emergency pause only matters while the machine is on.
    val pausedUntil = value.pausedUntil?.takeIf { value.enabled }
    // Cases are tried in order. A blocking reason is shown only while the machine is off. Next
    // comes an active emergency pause, then the delay when the machine is on, and otherwise Off.
    // For example, when it is enabled with delay 20 and no pause, the row reads "Answers the phone
    // calls you don't take, after 20 seconds".
    val description = when {
        blocked != null && !value.enabled -> blocked
        pausedUntil != null -> "Paused after an emergency call, until ".plus(pauseEnd(pausedUntil))
        value.enabled -> "Answers the phone calls you don't take, after ${value.delay} seconds"
        else -> "Off"
    }
    // The error colour shows whenever a pause is active. It also shows when there is a blocking
    // reason and stageOne has run and reported possible == false. A null stageOne counts as not
    // failed, so a blocking reason alone keeps the normal colour.
    val color = if ((blocked == null || value.stageOne?.possible != false) && pausedUntil == null)
        MaterialTheme.colorScheme.onSurfaceVariant
    else MaterialTheme.colorScheme.error
    val mark = headerMark(Marked.ANSWERING, marks(state, value.enabled), recorderStatus(state))
    // The enabled value below lets the user switch the machine off at any time, but switch it on
    // only while blocked is null.
    SwitchRow(
        "Answering machine",
        value.enabled,
        model.answer::setEnabled,
        description,
        descriptionColor = color,
        enabled = value.enabled || blocked == null,
        mark = mark,
    )
}

@Composable
internal fun DelayRow(answer: State<AnswerUi>, onClick: () -> Unit) {
    // Red when the carrier's own voicemail would answer before JemRec.
    val value = answer.value
    // For example, with delay 20 and carrierSeconds 15, the row reads "20 seconds - your carrier's
    // voicemail answers first, at 15" in red. With carrierSeconds null, or above the delay, only
    // "20 seconds" shows.
    SettingsRow(
        headline = "Answer after",
        description = "${value.delay} seconds" +
            (value.carrierSeconds?.takeIf { it <= value.delay }
                ?.let { " - your carrier's voicemail answers first, at ${it.toInt()}" } ?: ""),
        descriptionColor = if (value.carrierSeconds?.let { it <= value.delay } == true)
            MaterialTheme.colorScheme.error
        else MaterialTheme.colorScheme.onSurfaceVariant,
        icon = SettingsIcons.Timer,
        onClick = onClick,
    )
}

@Composable
internal fun DndRow(answer: State<AnswerUi>, onClick: () -> Unit) {
    // dndShort true answers Do Not Disturb callers after two rings; false keeps the normal delay
    // for them.
    SettingsRow(
        headline = "With Do Not Disturb on",
        description = if (answer.value.dndShort) "After 2 rings" else "The same delay",
        icon = Icons.Default.Notifications,
        onClick = onClick,
    )
}

@Composable
internal fun AnswerOnRow(answer: State<AnswerUi>, onClick: () -> Unit) {
    // sim holds "both", "default" or a SIM key. "default" resolves through defaultSim and falls
    // back to "Both SIMs" when no default is known. Any other key is labelled by simLabel, which
    // gives "SIM" for a key missing from the list.
    SettingsRow(
        headline = "Answer on",
        description = when (val sim = answer.value.sim) {
            "both" -> "Both SIMs"
            "default" -> answer.value.defaultSim?.let { simLabel(answer.value, it) }
                ?: "Both SIMs"
            else -> simLabel(answer.value, sim)
        },
        icon = Icons.Default.Call,
        onClick = onClick,
    )
}

@Composable
internal fun LongestRow(answer: State<AnswerUi>, onClick: () -> Unit) {
    // A longest of 0 means no limit. Any other value goes through seconds(), so 120 reads "2
    // minutes, then it hangs up".
    SettingsRow(
        headline = "Longest message",
        description = if (answer.value.longest == 0)
            "No limit - it hangs up after 30 seconds of silence"
        else "${seconds(answer.value.longest)}, then it hangs up",
        icon = SettingsIcons.Timer,
        onClick = onClick,
    )
}

@Composable
internal fun GreetingRow(answer: State<AnswerUi>, model: MainViewModel) {
    val value = answer.value
    // A take in progress outranks everything else, so while recordingTake is true the recording
    // prompt shows even if a problem or a saved greeting exists. After that, greetingProblem wins
    // over the saved length.
    SettingsRow(
        headline = when {
            value.recordingTake -> "Recording your greeting"
            value.greetingSeconds != null -> "Your greeting"
            else -> "No greeting yet"
        },
        description = when {
            value.recordingTake -> "Speak now. Tap Stop when you are done (30 seconds at most)."
            value.greetingProblem != null -> value.greetingProblem
            value.greetingSeconds != null ->
                seconds((value.greetingSeconds ?: 0.0).toInt().coerceAtLeast(1)) + ". " +
                    (if (value.playing) "Playing - tap to stop" else "Tap to play it")
            else -> "Record what callers hear before the beep"
        },
        descriptionColor = if (value.greetingProblem != null && !value.recordingTake)
            MaterialTheme.colorScheme.error
        else MaterialTheme.colorScheme.onSurfaceVariant,
        icon = if (value.recordingTake) SettingsIcons.Mic else Icons.Default.PlayArrow,
        // Only a saved greeting can be played back.
        onClick = if (value.greetingSeconds != null && !value.recordingTake) model.answer::togglePreview else null,
    )
}
