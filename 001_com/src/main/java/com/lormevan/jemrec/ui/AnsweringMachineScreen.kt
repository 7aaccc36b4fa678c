/*
 * Shows the answering-machine settings screen and routes every user action to `model.answer` or to
 * the `model.setDaemonRunning` switch. The screen reads the controller's state flow together with
 * the `Greeting.holder` and `Greeting.making` flows. From these it works out whether the greeting
 * is playing or still being built, and those flags enable or disable the record and delete
 * buttons. A single saveable `dialog` value picks which modal is shown: rows set it, and each
 * dialog's callbacks set it back to null before calling the controller. State is refreshed each
 * time the screen starts and whenever a greeting build finishes. The checks run once when the
 * screen first composes. The top-level helpers format durations, pause end times and SIM names for
 * the rows and dialogs.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.withStarted

import com.lormevan.jemrec.answering.AnsweringMachine
import com.lormevan.jemrec.answering.EmergencyPause
import com.lormevan.jemrec.answering.Greeting

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Shared leading icon for the switch row, the greeting row and the "Check again" row.
 */
val messageIcon: ImageVector = SettingsIcons.Voicemail

/**
 * Each row reads `answer`, the controller's state collected as Compose state, so any update from
 * the controller recomposes the whole screen. Only `dialog` is local UI state.
 */
@Composable
fun AnsweringMachineScreen(
    state: UiState,
    model: MainViewModel,
    modifier: Modifier = Modifier,
) {
    val answer by model.answer.state.collectAsState()
    val holder by Greeting.holder.collectAsState()
    // The greeting is being played back, either as a fresh take or the saved one.
    val replying = answer.takeListening || holder != null
    val making by Greeting.making.collectAsState()
    // A take is still being turned into a greeting.
    val building = answer.processingTake || making != null
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on `making`, this runs on first composition and again each time a build ends (making
    // turns null). `withStarted` suspends until the lifecycle is at least STARTED, so a build that
    // finishes in the background refreshes only once the screen is visible again.
    LaunchedEffect(making) {
        if (making == null) lifecycle.withStarted { model.answer.refresh() }
    }
    val hapticFeedback = LocalHapticFeedback.current
    var dialog by rememberSaveable { mutableStateOf<AnswerDialog?>(null) }
    // Keyed on Unit, so the checks run once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.answer.runChecks() }
    // Runs on every ON_START, for example when returning from another app.
    LifecycleEventEffect(Lifecycle.Event.ON_START) { model.answer.refresh() }
    // `LocalNow` supplies a clock function. It is called each time a comparison with the current
    // time is needed, not captured once.
    val now = LocalNow.current
    when (dialog) {
        null -> {}
        AnswerDialog.Delay -> ChoiceDialog(
            title = "Answer after",
            options = AnsweringMachine.DELAYS,
            selected = answer.delay,
            label = { seconds(it) },
            onSelect = model.answer::setDelay,
            onDismiss = { dialog = null },
            note = "How long it rings before JemRec answers. Your carrier's own voicemail, if you " +
                "have it, must wait longer.",
        )
        AnswerDialog.DndShort -> ChoiceDialog(
            title = "With Do Not Disturb on",
            options = listOf(true, false),
            selected = answer.dndShort,
            label = { if (it) "After 2 rings" else "The same delay" },
            onSelect = model.answer::setDndShort,
            onDismiss = { dialog = null },
            note = "For callers Do Not Disturb would silence. Callers it lets through ring as usual.",
        )
        // If a greeting already exists when the limit changes, the dialog switches straight to the
        // re-record prompt. It reads `state.value` right after `setLongest` rather than the
        // collected `answer`, which may lag one recomposition behind.
        AnswerDialog.Longest -> ChoiceDialog(
            title = "Longest message",
            options = AnsweringMachine.LONGEST,
            selected = answer.longest,
            label = ::longestLabel,
            onSelect = { value ->
                val notes = model.answer
                notes.setLongest(value)
                if (notes.state.value.greetingSeconds != null) dialog = AnswerDialog.TakeRestarts
            },
            onDismiss = { dialog = null },
            note = "How long a caller can speak after the beep before JemRec hangs up and saves " +
                "the message. No limit waits for the caller to hang up, or to fall silent.",
        )
        // Confirming closes the prompt first and then starts a new take. Cancelling leaves the new
        // limit set without re-recording.
        AnswerDialog.TakeRestarts -> AlertDialog(
            onDismissRequest = { dialog = null },
            confirmButton = {
                TextButton(onClick = {
                    hapticFeedback.performHapticFeedback(HapticFeedbackType.Confirm)
                    dialog = null
                    model.answer.startTake()
                }) { Text("Re-record") }
            },
            dismissButton = { TextButton(onClick = { dialog = null }) { Text("Cancel") } },
            title = { Text("Re-record the greeting?") },
            text = { Text("The new length applies to the next greeting you record.") },
        )
        // The options are the known SIM ids plus the literal "both". When the stored choice is
        // "default", the dialog preselects the default SIM, or "both" if no default is known.
        AnswerDialog.Sim -> ChoiceDialog(
            title = "Answer on",
            options = answer.sims.map { it.first } + "both",
            selected = if (answer.sim == "default") answer.defaultSim ?: "both" else answer.sim,
            label = { value ->
                when (value) {
                    "both" -> "Both SIMs"
                    else -> simLabel(answer, value)
                }
            },
            onSelect = model.answer::setSim,
            onDismiss = { dialog = null },
        )
        // The pause time is passed on only while it is still in the future, so an expired pause
        // reads as null and the dialog treats it as not paused.
        AnswerDialog.Test -> TestDialog(
            pausedUntil = answer.pausedUntil?.takeIf { it > now() },
            onCall = { number, dial ->
                dialog = null
                model.answer.startTest(number, dial)
            },
            onDismiss = { dialog = null },
        )
        AnswerDialog.Carrier -> CarrierDialog(
            answer = answer,
            model = model,
            onDismiss = { dialog = null },
        )
        // The body names the greeting length when one is known, for example "Your 2 minutes
        // greeting is deleted." for 120 seconds.
        AnswerDialog.DeleteGreeting -> AlertDialog(
            onDismissRequest = { dialog = null },
            confirmButton = {
                TextButton(onClick = {
                    hapticFeedback.performHapticFeedback(HapticFeedbackType.Confirm)
                    dialog = null
                    model.answer.deleteGreeting()
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { dialog = null }) { Text("Cancel") } },
            title = { Text("Delete the greeting?") },
            text = {
                Text(
                    answer.greetingSeconds?.let { "Your ${seconds(it)} greeting is deleted." }
                        ?: "The caller will hear nothing until you record another."
                )
            },
        )
    }
    // This prompt is driven by controller state, not by `dialog`, so it can appear on top of any
    // other open dialog. Yes and No both report the answer for this `heard` value, while an
    // outside tap only dismisses it.
    answer.askHeard?.let { heard ->
        AlertDialog(
            onDismissRequest = model.answer::dismissHeard,
            confirmButton = {
                TextButton(onClick = {
                    hapticFeedback.performHapticFeedback(HapticFeedbackType.Confirm)
                    model.answer.answerHeard(heard, true)
                }) { Text("Yes") }
            },
            dismissButton = {
                TextButton(onClick = { model.answer.answerHeard(heard, false) }) { Text("No") }
            },
            title = { Text("Did JemRec hang up on this caller?") },
            text = { Text("Your answer is kept with the recording.") },
        )
    }
    Column(modifier = modifier) {
        SettingsGroup {
            item {
                // The switch reflects `state.daemonRunning` and only asks the model to change it.
                // The shown value updates when that state changes.
                SettingsRow(
                    headline = "Answering machine",
                    supporting = if (state.daemonRunning) "Running" else "Stopped",
                    leadingIcon = messageIcon,
                    trailing = {
                        Switch(
                            checked = state.daemonRunning,
                            onCheckedChange = { on -> model.setDaemonRunning(on) },
                        )
                    },
                )
            }
            item {
                // Without a measurement the row reads "Not measured". The tap opens the carrier
                // dialog either way.
                SettingsRow(
                    headline = "Carrier voicemail",
                    supporting = answer.carrierSeconds?.let { "Answers at $it seconds" } ?: "Not measured",
                    leadingIcon = Icons.Filled.Call,
                    onClick = { dialog = AnswerDialog.Carrier },
                )
            }
        }
        SettingsGroup(
            title = "When it answers",
            footer = "It answers only the callers JemRec records: Whose calls to keep, in " +
                "Settings, applies here too.",
        ) {
            item {
                SettingsRow(
                    headline = "Answer after",
                    supporting = buildString {
                        // Worked case: with a delay of 25 and a carrier time of 20, the row reads
                        // "25 seconds - your carrier's voicemail answers first, at 20" and the
                        // icon turns the error colour. Equal values also count as the carrier
                        // answering first. A carrier time of 30 leaves the plain text.
                        append("${answer.delay} seconds")
                        answer.carrierSeconds?.takeIf { it <= answer.delay }?.let {
                            append(" - your carrier's voicemail answers first, at $it")
                        }
                    },
                    leadingIcon = SettingsIcons.Timer,
                    leadingTint = answer.carrierSeconds
                        ?.takeIf { it <= answer.delay }
                        ?.let { MaterialTheme.colorScheme.error }
                        ?: MaterialTheme.colorScheme.onSurfaceVariant,
                    onClick = { dialog = AnswerDialog.Delay },
                )
            }
            item {
                SettingsRow(
                    headline = "With Do Not Disturb on",
                    supporting = if (answer.dndShort) "After 2 rings" else "The same delay",
                    leadingIcon = Icons.Filled.Notifications,
                    onClick = { dialog = AnswerDialog.DndShort },
                )
            }
            // A value of 0 is the no-limit setting, matching `longestLabel`.
            item {
                SettingsRow(
                    headline = "Longest message",
                    supporting = if (answer.longest == 0) {
                        "No limit - it hangs up after 30 seconds of silence"
                    } else {
                        "${seconds(answer.longest)}, then it hangs up"
                    },
                    leadingIcon = SettingsIcons.Timer,
                    onClick = { dialog = AnswerDialog.Longest },
                )
            }
            // "default" falls back to "Both SIMs" when no default SIM is known. Any other id goes
            // through `simLabel`, which gives "SIM" for an id missing from the list.
            item {
                SettingsRow(
                    headline = "Answer on",
                    supporting = when (answer.sim) {
                        "both" -> "Both SIMs"
                        "default" -> answer.defaultSim?.let { simLabel(answer, it) } ?: "Both SIMs"
                        else -> simLabel(answer, answer.sim)
                    },
                    leadingIcon = Icons.Filled.Call,
                    onClick = { dialog = AnswerDialog.Sim },
                )
            }
        }
        SettingsGroup(title = "Greeting") {
            item {
                // The tap toggles playback based on `replying`, which also counts a held greeting
                // from `Greeting.holder`. Playback started outside the controller's own listen
                // state can therefore be stopped here as well.
                SettingsRow(
                    headline = answer.greetingSeconds?.let { seconds(it) } ?: "Not recorded",
                    supporting = if (replying) "Playing" else "Tap to listen",
                    leadingIcon = messageIcon,
                    onClick = {
                        if (replying) model.answer.stopListening() else model.answer.listen()
                    },
                )
            }
        }
        val recordLabel = if (answer.greetingSeconds == null) "Record" else "Record again"
        // While a take is recording, only Stop is offered. Delete appears only once a greeting
        // exists.
        val labels = when {
            answer.recordingTake -> listOf("Stop")
            answer.greetingSeconds != null -> listOf(recordLabel, "Delete")
            else -> listOf(recordLabel)
        }
        // Buttons are chosen by matching label text, so "Record" and "Record again" must stay
        // different from "Stop" and "Delete", or they would fall into the wrong branch.
        ButtonPair(
            labels = labels,
            modifier = Modifier.padding(top = 8.dp),
        ) { index, buttonModifier ->
            when (labels[index]) {
                "Stop" -> FilledTonalButton(
                    onClick = {
                        hapticFeedback.performHapticFeedback(HapticFeedbackType.Confirm)
                        model.answer.stopTake()
                    },
                    modifier = buttonModifier,
                ) { Text("Stop") }
                "Delete" -> FilledTonalButton(
                    onClick = {
                        hapticFeedback.performHapticFeedback(HapticFeedbackType.Confirm)
                        dialog = AnswerDialog.DeleteGreeting
                    },
                    modifier = buttonModifier,
                    enabled = answer.test == null && !building && !replying,
                ) { Text("Delete") }
                else -> FilledTonalButton(
                    onClick = {
                        hapticFeedback.performHapticFeedback(HapticFeedbackType.Confirm)
                        model.answer.startTake()
                    },
                    modifier = buttonModifier,
                    enabled = state.daemonRunning && !building && !replying,
                ) { Text(recordLabel) }
            }
        }
        // The timer is composed only while recording. Leaving this branch cancels its ticking
        // effect.
        if (answer.recordingTake) {
            TakeTimer(answer.takeStartedAt)
        }
        SettingsGroup(title = "Test on this phone") {
            item {
                val pausedUntil = answer.pausedUntil
                SettingsRow(
                    headline = "Test call",
                    supporting = when {
                        !state.daemonRunning -> "Switch the answering machine on first"
                        pausedUntil != null && pausedUntil > now() ->
                            "Paused until ${pauseEnd(pausedUntil)}"
                        else -> answer.test
                            ?: "Calls this phone through the greeting, exactly as a caller would"
                    },
                    leadingIcon = Icons.Filled.Call,
                    onClick = {
                        hapticFeedback.performHapticFeedback(HapticFeedbackType.Confirm)
                        dialog = AnswerDialog.Test
                    },
                )
            }
            item {
                SettingsRow(
                    headline = "Check again",
                    supporting = "Runs the checks this screen runs when it opens",
                    leadingIcon = messageIcon,
                    onClick = model.answer::runChecks,
                )
            }
        }
        SettingsFooter(
            "When it answers, your microphone is muted and your greeting plays to the caller, " +
                "then a beep. Their message is saved like any recording, marked as a message, " +
                "and a notification tells you. While they speak you can still take the call: " +
                "Talk to them in the notification, or unmute on the call screen.",
            "It answers phone calls only - not WhatsApp, Telegram, Viber or Google Meet " +
                "calls - and never while you are on another call, a messenger call or in a " +
                "meeting, or roaming, or for a day after you call an emergency number. If " +
                "JemRec cannot tell who is calling, it lets the phone ring.",
            "JemRec records your greeting the way it records calls, through its recorder, so " +
                "it never needs permission to use the microphone. Experimental: tested on two " +
                "phones, an Honor on 2G calls and a Galaxy S23 over Wi-Fi Calling. The test " +
                "call here is how to know it works on yours.",
        )
    }
}

/**
 * `soon` is true only for a measured carrier time under 30 seconds. A null time falls through to
 * false and offers Measure instead. Both buttons close the dialog first and then start background
 * work on the controller's `scope`, so the work continues after the dialog leaves composition.
 * `checkingCarrier` is set before launching, so a second tap made before the coroutine starts
 * finds the flag already set and launches nothing.
 */
@Composable
fun CarrierDialog(
    answer: AnswerUi,
    model: MainViewModel,
    onDismiss: () -> Unit,
) {
    // The carrier's voicemail picks up before the longest delay could take effect.
    val soon = answer.carrierSeconds?.let { it < 30 } ?: false
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (soon) {
                TextButton(onClick = {
                    onDismiss()
                    val controller = model.answer
                    // One carrier check at a time.
                    if (!controller._state.value.checkingCarrier) {
                        // `update` on the state flow applies the change atomically, and the
                        // coroutine runs after the flag is visible.
                        controller._state.update { it.copy(checkingCarrier = true) }
                        controller.scope.launch { controller.lengthenCarrier() }
                    }
                }) { Text("Set it to 30 seconds") }
            } else {
                TextButton(onClick = {
                    onDismiss()
                    val controller = model.answer
                    if (!controller._state.value.checkingCarrier) {
                        controller._state.update { it.copy(checkingCarrier = true) }
                        controller.scope.launch { controller.measureCarrier() }
                    }
                }) { Text("Measure") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text("Your carrier's voicemail") },
        text = {
            Text(
                if (soon) {
                    "Your carrier's voicemail answers in under 30 seconds, before JemRec can."
                } else {
                    "JemRec can measure when your carrier's voicemail answers."
                }
            )
        },
    )
}

/**
 * `current` starts at the clock value when the timer is first composed and then refreshes about
 * once a second. The loop stops only when the effect is cancelled, either by leaving composition
 * or by a new `startedAt`. Worked case: started at 10000 ms, with `current` at 12500 ms, it shows
 * "2 s". Integer division truncates, and a start time ahead of the clock shows "0 s" instead of a
 * negative count.
 */
@Composable
fun TakeTimer(startedAt: Long) {
    val now = LocalNow.current
    var current by remember { mutableLongStateOf(now()) }
    LaunchedEffect(startedAt) {
        while (true) {
            current = now()
            delay(1000L)
        }
    }
    val elapsed = (current - startedAt) / 1000L
    Text(
        String.format(Locale.US, "%d s", if (elapsed < 0L) 0L else elapsed),
        Modifier.padding(16.dp),
        style = MaterialTheme.typography.bodyLarge,
    )
}

/**
 * "Without a call" sends an empty number with `dial` false and is disabled while paused. "Call"
 * sends the typed number with `dial` true and needs a non-blank number that neither ends in # nor
 * is an emergency number. The typed number survives configuration changes through
 * `rememberSaveable`.
 */
@Composable
fun TestDialog(
    pausedUntil: Long?,
    onCall: (String, Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    var number by rememberSaveable { mutableStateOf("") }
    // Codes ending in # go to the dialler as service codes, not as calls.
    val code = number.endsWith("#")
    // The emergency check reruns only when the number text changes, not on every recomposition.
    val emergency = remember(number) { EmergencyPause.isEmergencyNumber(context, number) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onCall("", false) },
                enabled = pausedUntil == null,
            ) { Text("Without a call") }
        },
        dismissButton = {
            TextButton(
                onClick = { onCall(number, true) },
                enabled = number.isNotBlank() && !code && !emergency,
            ) { Text("Call") }
        },
        title = { Text("Test call") },
        text = {
            Column {
                if (pausedUntil != null) {
                    Text("Paused until ${pauseEnd(pausedUntil)}")
                }
                OutlinedTextField(
                    value = number,
                    onValueChange = { number = it },
                    label = { Text("Number") },
                    singleLine = true,
                )
                // At most one hint shows. A code ending in # takes precedence over the emergency
                // hint.
                when {
                    code -> Text("Codes ending in # are not calls.")
                    emergency -> Text("Emergency numbers cannot be used for a test.")
                }
            }
        },
    )
}

/**
 * The time is formatted in the device's default time zone with US month abbreviations: day without
 * a leading zero, short month, then 24-hour time.
 */
fun pauseEnd(time: Long): String =
    SimpleDateFormat("d MMM 'at' HH:mm", Locale.US).format(Date(time))

/**
 * Whole minutes are shown as minutes, and everything else as seconds. For example, 45 gives "45
 * seconds", 60 gives "1 minute", 120 gives "2 minutes" and 90 gives "90 seconds". Zero and
 * negative values take the first branch.
 */
fun seconds(value: Int): String = when {
    value < 60 -> "$value seconds"
    value == 60 -> "1 minute"
    value % 60 == 0 -> "${value / 60} minutes"
    else -> "$value seconds"
}

/**
 * Zero means no limit. For example, 180 gives "3 minutes".
 */
fun longestLabel(value: Int): String =
    if (value == 0) "No limit" else seconds(value)

/** The name of the SIM with this id, or "SIM" when it is not known. */
fun simLabel(answer: AnswerUi, id: String): String =
    answer.sims.firstOrNull { it.first == id }?.second ?: "SIM"
