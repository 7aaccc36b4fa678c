/*
 * Builds the rows for the stage-one checks, the test call and the carrier's voicemail. Each row
 * reads AnswerUi through a State and is disabled while state.daemonRunning is false. Each
 * description shows progress first (checking, testing or asking), then a stored result, then a
 * prompt to start. The checks row starts checks through the controller, while the other two rows
 * hand taps back through onClick.
 */
package com.lormevan.jemrec.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

// ---- Test call -----------------------------------------------------------

@Composable
internal fun ChecksRow(answer: State<AnswerUi>, state: UiState, model: MainViewModel) {
    // A failed stageOne shows its problem in the error colour. A tap runs the checks, but not
    // while a check is already running.
    val stageOne = answer.value.stageOne
    SettingsRow(
        headline = "Checks",
        description = when {
            answer.value.checking -> "Checking..."
            stageOne == null -> "Not run yet - tap to run"
            stageOne.possible -> "Passed: this phone can play a greeting into a call. A test call tells for sure."
            else -> stageOne.problem
        },
        descriptionColor = if (stageOne != null && !stageOne.possible) MaterialTheme.colorScheme.error
        else MaterialTheme.colorScheme.onSurfaceVariant,
        icon = Icons.Default.Build,
        onClick = model.answer::runChecks,
        enabled = !answer.value.checking && state.daemonRunning,
    )
}

@Composable
internal fun TestCallRow(answer: State<AnswerUi>, state: UiState, onClick: () -> Unit) {
    // testUntil is formatted as hour and minute in the default locale. Kept as a lambda, it is
    // evaluated only for an armed incoming test.
    val waitingText = {
        val t = answer.value.testUntil
        "Waiting for someone to call, until ${
            java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
                .format(java.util.Date(t))
        }"
    }
    // With no armed or running test, the results are listed sorted by key, so {b: ok, a: fail}
    // reads "a: fail; b: ok". An empty map falls back to the not-tested text.
    val result = answer.value.run {
        when (test) {
            "armed" -> if (testIncoming) waitingText() else "Calling..."
            "running" -> "Testing - your greeting is playing to the call"
            else -> results.entries.sortedBy { it.key }
                .joinToString("; ") { "${it.key}: ${it.value}" }.ifEmpty { null }
                ?: "Not tested on this phone yet"
        }
    }

    // A tap opens the dialog only when test is null. The row also needs a passed stage-one check,
    // a saved greeting and a running daemon.
    SettingsRow(
        headline = "Test call",
        description = result,
        icon = Icons.Default.Call,
        onClick = if (answer.value.test == null) onClick else null,
        enabled = answer.value.stageOne?.possible == true && answer.value.greetingSeconds != null && state.daemonRunning,
    )
}

// ---- Carrier voicemail -----------------------------------------------------

@Composable
internal fun CarrierRow(answer: State<AnswerUi>, state: UiState, onClick: () -> Unit) {
    val value = answer.value
    SettingsRow(
        headline = "Carrier voicemail",
        description = when {
            // Asking shows first. A carrier value starting with "off" means no voicemail.
            // Otherwise the row shows the seconds if known, or says the carrier gave none.
            value.checkingCarrier ->
                "Asking your carrier... this takes a few seconds"
            value.carrier == null ->
                "Tap to ask your carrier when its voicemail answers"
            value.carrier.startsWith("off") ->
                "Off: nothing answers before JemRec"
            value.carrierSeconds != null ->
                "Answers unanswered calls after ${value.carrierSeconds} seconds"
            else -> "Your carrier did not say"
        },
        icon = SettingsIcons.Voicemail,
        onClick = onClick,
        enabled = state.daemonRunning,
    )
}
