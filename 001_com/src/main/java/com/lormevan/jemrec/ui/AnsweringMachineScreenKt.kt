/*
 * Draws the answering-machine settings screen from the answer controller's state flow and one
 * saveable dialog value, and sends changes back through model.answer. Rows set the dialog value.
 * The when over that value shows at most one of its dialogs, and their buttons call setters on the
 * controller and then clear the value. The heard question is driven separately, by askHeard in the
 * controller's state. While the screen is in composition, it asks the controller to reconcile once
 * a minute. Smaller helpers draw the carrier dialog, the test dialog and the take timer, and
 * format seconds, pause end times and SIM labels.
 */
package com.lormevan.jemrec.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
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
import com.lormevan.jemrec.answering.AnsweringMachine
import com.lormevan.jemrec.answering.EmergencyPause
import com.lormevan.jemrec.recorder.SelfTest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// ---- Answering machine ---------------------------------------------------

val messageIcon: ImageVector = SettingsIcons.Voicemail

/**
 * The whole State is passed to the rows so that each one reads the value itself, while answer is
 * its delegated value for use in this function.
 */
@Composable
fun AnsweringMachineScreen(state: UiState, model: MainViewModel, modifier: Modifier = Modifier) {
    val answerState = model.answer.state.collectAsState()
    val answer by answerState
    val haptic = LocalHapticFeedback.current
    // The open dialog is kept with rememberSaveable, so it survives activity recreation. A null
    // value means no dialog is shown.
    val dialogState = rememberSaveable { mutableStateOf<AnswerDialog?>(null) }
    var dialog by dialogState

    // Periodic re-check while the screen is shown.
    LaunchedEffect(Unit) {
        // Keyed on Unit, this loop starts once when the screen enters composition and is cancelled
        // when it leaves. So reconcile runs at once, then every 60 seconds, only while the screen
        // is shown.
        while (true) {
            model.answer.reconcile()
            delay(60_000)
        }
    }

    when (dialog) {
        // Picking a delay saves it through setDelay, and ChoiceDialog's dismiss then clears the
        // dialog.
        AnswerDialog.DELAY -> ChoiceDialog(
            title = "Answer after",
            options = AnsweringMachine.DELAYS,
            selected = answer.delay,
            labelOf = { "$it seconds" },
            onSelect = model.answer::setDelay,
            onDismiss = { dialog = null },
            description = "How long it rings before JemRec answers. Your carrier's own voicemail, if you have it, must wait longer.",
        )
        AnswerDialog.DND -> ChoiceDialog(
            title = "With Do Not Disturb on",
            options = listOf(true, false),
            selected = answer.dndShort,
            labelOf = { if (it) "After 2 rings" else "The same delay" },
            onSelect = model.answer::setDndShort,
            onDismiss = { dialog = null },
            description = "For callers Do Not Disturb would silence. Callers it lets through ring as usual.",
        )
        // Any nonzero choice is saved at once, and the dismiss that follows clears the dialog as
        // usual.
        AnswerDialog.LONGEST -> ChoiceDialog(
            title = "Longest message",
            options = AnsweringMachine.LONGEST,
            selected = answer.longest,
            labelOf = { if (it == 0) "No limit" else seconds(it) },
            // No limit asks for a confirmation of its own first.
            onSelect = { if (it == 0) dialog = AnswerDialog.NO_LIMIT else model.answer.setLongest(it) },
            // ChoiceDialog closes itself after onSelect: that must not close the confirmation.
            onDismiss = { if (dialog == AnswerDialog.LONGEST) dialog = null },
            description = "How long a caller can speak after the beep before JemRec hangs up and saves the message. No limit waits for the caller to hang up, or to fall silent.",
        )
        // Only Allow it stores 0. Cancel or an outside tap leaves the previous limit as it was,
        // because nothing was saved on the way to this dialog.
        AnswerDialog.NO_LIMIT -> AlertDialog(
            onDismissRequest = { dialog = null },
            confirmButton = {
                Button(onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    model.answer.setLongest(0)
                    dialog = null
                }) { Text("Allow it") }
            },
            dismissButton = { TextButton(onClick = { dialog = null }) { Text("Cancel") } },
            title = { Text("No limit?") },
            text = { Text("The message ends when the caller hangs up, or after 30 seconds of silence. Every message is saved either way.") },
        )
        AnswerDialog.SIM -> {
            // The options are each listed SIM key plus "both". A stored "default" is not itself an
            // option, so it is highlighted as the resolved default SIM, or as "both" when none is
            // known.
            val choices = answer.sims.map { it.first } + "both"
            ChoiceDialog(
                title = "Answer on",
                options = choices,
                selected = answer.sim.let { if (it == "default") answer.defaultSim ?: "both" else it },
                labelOf = { if (it == "both") "Both SIMs" else simLabel(answer, it) },
                onSelect = model.answer::setSim,
                onDismiss = { dialog = null },
            )
        }
        AnswerDialog.TEST -> {
            // A pause whose end time has already passed is handed over as null, so the dialog
            // neither shows nor enforces an expired pause.
            TestDialog(
                pausedUntil = answer.pausedUntil?.takeIf { it > LocalNow.current() },
                startTest = { incoming, number ->
                    dialog = null
                    val controller = model.answer
                    if (incoming && EmergencyPause.pausedUntil(controller.app) != null) {
                        // The dialog closes first. At start, the pause is checked again through
                        // EmergencyPause itself rather than the UI copy. An incoming test is
                        // refused while a pause is reported, and an outgoing one when the number
                        // counts as an emergency number. Each refusal is reported through
                        // controller.say.
                        controller.say("no test call for a day after an emergency call - unless you answer again now")
                    } else if (!incoming && EmergencyPause.isEmergencyNumber(controller.app, number)) {
                        controller.say("an emergency number is never called for a test")
                    } else {
                        // SelfTest.call runs in the controller's scope rather than a composition
                        // scope, so this screen leaving composition does not cancel it.
                        controller.scope.launch { SelfTest.call(controller, incoming, number) }
                    }
                },
                onDismiss = { dialog = null },
            )
        }
        // CarrierDialog gets the plain value and clears the dialog through the lambda it is given.
        AnswerDialog.CARRIER -> CarrierDialog(answer, model) { dialog = null }
        // Confirming starts a take at once. The text warns about replacing a greeting only when
        // one is already saved.
        AnswerDialog.RECORD -> AlertDialog(
            onDismissRequest = { dialog = null },
            confirmButton = {
                Button(onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    model.answer.startTake()
                    dialog = null
                }) { Text("Record") }
            },
            dismissButton = { TextButton(onClick = { dialog = null }) { Text("Cancel") } },
            title = { Text("Record your greeting") },
            text = { Text(if (answer.greetingSeconds == null) "Record what callers hear before the beep." else "This replaces the greeting you have.") },
        )
        // Lifting the emergency pause: the stored resume time outranks the emergency call.
        AnswerDialog.RESUME -> AlertDialog(
            onDismissRequest = { dialog = null },
            confirmButton = {
                TextButton(onClick = remember(model) { SettingsScreenActions(haptic, model, dialogState, 2) }) {
                    Text("Answer again")
                }
            },
            dismissButton = { TextButton(onClick = { dialog = null }) { Text("Keep paused") } },
            title = { Text("Answer calls again?") },
            text = {
                Text(
                    "You called an emergency number. If they call you back while you cannot pick up, the answering machine would answer them with your greeting, instead of letting your phone ring until you can." +
                        (answer.pausedUntil?.let { " The pause ends by itself on ${pauseEnd(it)}." } ?: ""),
                )
            },
        )
        null -> {}
    }

    // This question sits outside the when, so it can appear together with any dialog above it. It
    // shows whenever askHeard is set. Its buttons pass the answer to heard, and dismissing it
    // calls dismissHeard.
    answer.askHeard?.let { heard ->
        AlertDialog(
            onDismissRequest = model.answer::dismissHeard,
            confirmButton = {
                TextButton(onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    model.answer.heard(heard, true)
                }) { Text("Yes") }
            },
            dismissButton = { TextButton(onClick = { model.answer.heard(heard, false) }) { Text("No") } },
            title = { Text("Did the caller hear your greeting?") },
            text = { Text("Tell JemRec whether the greeting reached the caller on this phone.") },
        )
    }

    Column(modifier) {
        SettingsGroup {
            row(null) { SettingsSwitchRows(answerState, state, model, 1)() }
            // Only while it is on and paused after an emergency call.
            if (answer.enabled && answer.pausedUntil != null) row(null) {
                SettingsRow(
                    "Answer again now",
                    description = "It stands down for a day after you call an emergency number",
                    icon = Icons.Default.Warning,
                    onClick = { dialog = AnswerDialog.RESUME },
                )
            }
            // The carrier row opens CarrierDialog, which either asks the carrier or offers to
            // lengthen its delay.
            row(null) { CarrierRow(answerState, state) { dialog = AnswerDialog.CARRIER } }
        }

        // The four rows below only set the dialog value; each choice is saved by the dialog it
        // opens.
        SettingsGroup("When it answers", "It answers only the callers JemRec records: Whose calls to keep, in Settings, applies here too.") {
            row(null) { DelayRow(answerState) { dialog = AnswerDialog.DELAY } }
            row(null) { DndRow(answerState) { dialog = AnswerDialog.DND } }
            row(null) { AnswerOnRow(answerState) { dialog = AnswerDialog.SIM } }
            row(null) { LongestRow(answerState) { dialog = AnswerDialog.LONGEST } }
        }

        SettingsGroup("Greeting") {
            row(null) { GreetingRow(answerState, model) }
        }
        val greetingLabel = if (answer.greetingSeconds == null) "Record" else "Record again"
        // The button labels follow the take state: only Stop while recording, Record again and
        // Delete once a greeting exists, and otherwise Record.
        val greeting = when {
            answer.recordingTake -> listOf("Stop")
            answer.greetingSeconds != null -> listOf(greetingLabel, "Delete")
            else -> listOf(greetingLabel)
        }
        // Each button is picked by its label, so the else branch covers both Record and Record
        // again. Only that record button is disabled while state.daemonRunning is false; Stop and
        // Delete stay enabled.
        ButtonPair(greeting, Modifier.padding(top = 8.dp)) { stacked: Boolean ->
          val button: @Composable (Int, Modifier) -> Unit = { index, buttonModifier ->
            when (greeting[index]) {
                "Stop" -> FilledTonalButton(
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        model.answer.stopTake()
                    },
                    modifier = buttonModifier,
                ) { Text("Stop") }
                "Delete" -> FilledTonalButton(
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        model.answer.deleteGreeting()
                    },
                    modifier = buttonModifier,
                ) { Text("Delete") }
                else -> FilledTonalButton(
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        model.answer.startTake()
                    },
                    modifier = buttonModifier,
                    enabled = state.daemonRunning,
                ) { Text(greetingLabel) }
            }
          }
            // Stacked, each button takes the whole width; side by side, they share it.
            if (stacked) Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                greeting.indices.forEach { button(it, Modifier.fillMaxWidth()) }
            } else Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                greeting.indices.forEach { button(it, Modifier.weight(1f)) }
            }
        }
        // The timer is composed only during a take and counts from takeStartedAt. A new start time
        // restarts its loop.
        if (answer.recordingTake) TakeTimer(from = answer.takeStartedAt)

        SettingsGroup("Test on this phone") {
            row(null) { SettingsSwitchRows(answerState, state, model, 2)() }
            // The test row opens TestDialog, and only while no test is armed or running.
            row(null) { TestCallRow(answerState, state) { dialog = AnswerDialog.TEST } }
        }

        SettingsFooter(
            "When it answers, your microphone is muted and your greeting plays to the caller, then a beep. Their message is saved like any recording, marked as a message, and a notification tells you. While they speak you can still take the call: Talk to them in the notification, or unmute on the call screen.",
            "It answers phone calls only - not WhatsApp, Telegram, Viber or Google Meet calls - and never while you are on another call, a messenger call or in a meeting, or roaming, or for a day after you call an emergency number. If JemRec cannot tell who is calling, it lets the phone ring.",
            "JemRec records your greeting the way it records calls, through its recorder, so it never needs permission to use the microphone. Experimental: tested on two phones, an Honor on 2G calls and a Galaxy S23 over Wi-Fi Calling. The test call here is how to know it works on yours.",
        )
    }
}

/** Asks the carrier when its own voicemail answers unanswered calls. */
@Composable
internal fun CarrierDialog(ui: AnswerUi, model: MainViewModel, dismiss: () -> Unit) {
    // short is true for a known carrier delay under 30 seconds, such as 20. Then the button offers
    // to lengthen it. Otherwise, including when the delay is unknown, the button asks the carrier.
    val seconds = ui.carrierSeconds
    val short = seconds != null && seconds < 30
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            if (short) {
                TextButton(onClick = {
                    dismiss()
                    val controller = model.answer
                    if (!controller._state.value.checkingCarrier) {
                        controller._state.update { it.copy(checkingCarrier = true) }
                        controller.scope.launch { controller.lengthenCarrier() }
                    }
                }) { Text("Make it 30 seconds") }
            } else {
                TextButton(onClick = {
                    dismiss()
                    val controller = model.answer
                    if (!controller._state.value.checkingCarrier) {
                        controller._state.update { it.copy(checkingCarrier = true) }
                        // Same guard as the lengthen button, but the launched call asks for the
                        // current delay instead.
                        controller.scope.launch { controller.askCarrier() }
                    }
                }) { Text("Ask") }
            }
        },
        dismissButton = { TextButton(onClick = dismiss) { Text("Close") } },
        title = { Text("Carrier voicemail") },
        text = {
            Text(
                if (short) {
                    "Your carrier's voicemail answers in under 30 seconds, before JemRec can. Setting it to 30 seconds gives JemRec time to answer first."
                } else {
                    "JemRec asks your carrier how long it lets a call ring before its voicemail answers. It takes a few seconds."
                },
                style = MaterialTheme.typography.bodySmall,
            )
        },
    )
}

/** Seconds since the take started. */
@Composable
fun TakeTimer(from: Long) {
    // now comes from LocalNow. The loop stores a fresh reading in started every second, and the
    // figure shown is whole seconds since from, never below zero. For example, from 10,000 ms read
    // at 13,500 ms shows "3 s".
    val now = LocalNow.current
    val started = remember { mutableLongStateOf(now()) }
    LaunchedEffect(from) { while (true) { started.longValue = now(); delay(1000) } }
    Text(
        "%d s".format(((started.longValue - from) / 1000).coerceAtLeast(0)),
        modifier = Modifier.padding(16.dp),
        style = MaterialTheme.typography.bodyLarge,
    )
}

/** Starts a test: waits for someone to call this phone, or calls the number given. */
@Composable
fun TestDialog(pausedUntil: Long?, startTest: (Boolean, String) -> Unit, onDismiss: () -> Unit) {
    // number survives recreation through rememberSaveable, and emergency is recomputed only when
    // number changes. Wait for a call is enabled only when no pause is active, and it starts the
    // test with an empty number. Call me needs a number that is not blank, does not end in #, and
    // is not an emergency number.
    val context: Context = LocalContext.current
    var number by rememberSaveable { mutableStateOf("") }
    // A trailing # or an emergency number is never called for a test.
    val endsWithHash = number.endsWith("#")
    val emergency = remember(number) { EmergencyPause.isEmergencyNumber(context, number) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { startTest(true, "") },
                enabled = pausedUntil == null,
            ) { Text("Wait for a call") }
        },
        dismissButton = {
            Button(
                onClick = { startTest(false, number) },
                enabled = number.isNotBlank() && !endsWithHash && !emergency,
            ) { Text("Call me") }
        },
        title = { Text("Test call") },
        text = {
            Column {
                Text(
                    "JemRec calls this number and plays you your greeting, as a caller would hear it.",
                    style = MaterialTheme.typography.bodySmall,
                )
                if (pausedUntil != null) Text(
                    "Waiting for a call is paused until ${pauseEnd(pausedUntil)}, because you called an emergency number.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
                TextField(
                    value = number,
                    onValueChange = { number = it },
                    singleLine = true,
                    isError = endsWithHash || emergency,
                    label = { Text("Your mobile number") },
                    modifier = Modifier.padding(top = 8.dp),
                )
                // The hint under the field is a refusal note when the number cannot be called, a
                // billing note once something callable is typed, and nothing while the field is
                // blank.
                when {
                    endsWithHash || emergency -> Text(
                        "Not a number it is safe to call: $number",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    number.isNotBlank() -> Text(
                        "If you have minutes and your carrier bills calls to itself, it is billed as an ordinary call.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}

/** The end of an emergency pause, as day, month and time. */
fun pauseEnd(until: Long): String =
    SimpleDateFormat("d MMM 'at' HH:mm", Locale.getDefault()).format(Date(until))

/** 20 -> "20 seconds", 60 -> "1 minute". */
fun seconds(n: Int): String = when {
    n < 60 -> "$n seconds"
    n == 60 -> "1 minute"
    // Whole multiples of 60 above one minute read as minutes, so 120 is "2 minutes". Anything
    // else, such as 90, stays in seconds.
    n % 60 == 0 -> "${n / 60} minutes"
    else -> "$n seconds"
}

/** The label the phone gives a SIM, or "SIM" when it is not listed. */
internal fun simLabel(ui: AnswerUi, key: String): String =
    ui.sims.firstOrNull { it.first == key }?.second ?: "SIM"
