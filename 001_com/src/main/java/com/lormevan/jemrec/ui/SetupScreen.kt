package com.lormevan.jemrec.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import com.lormevan.jemrec.setup.SetupStep
import com.lormevan.jemrec.system.AdbdState
import com.lormevan.jemrec.system.DeviceSkin
import com.lormevan.jemrec.system.GlobalSettings

/**
 * The first-run setup: one card for the step setup stands on. The permissions card is
 * [PermissionsCard]; the debugging, keep-paired and background choices are [TrashSections]' setup
 * cards; developer options, pairing, connecting and finishing are the cards below (the compiled
 * form's SetupScreenKtExternalSyntheticLambda11, kinds 0 to 4). READY shows nothing: the home
 * screen takes over.
 */
@Composable
internal fun SetupScreen(state: UiState, model: MainViewModel, modifier: Modifier) {
    val feedback = LocalHapticFeedback.current
    val context = LocalContext.current
    val request = rememberPermissionRequest(onResult = { model.onNotificationsPermission(it) })
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        when (state.step) {
            SetupStep.CHECKING ->
                Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            SetupStep.NEEDS_PERMISSIONS -> PermissionsCard(state, request)
            SetupStep.NEEDS_DEBUGGING_CHOICE -> Card(Modifier.fillMaxWidth()) { TrashSections(state, feedback, model, 2)(this) }
            SetupStep.NEEDS_KEEP_PAIRED_CHOICE -> Card(Modifier.fillMaxWidth()) { TrashSections(state, feedback, model, 1)(this) }
            SetupStep.NEEDS_BACKGROUND_CHOICE -> Card(Modifier.fillMaxWidth()) { TrashSections(state, feedback, model, 3)(this) }
            SetupStep.NEEDS_DEVELOPER_OPTIONS ->
                Card(Modifier.fillMaxWidth()) { DeveloperOptionsCard(state, feedback, context, model) }
            SetupStep.NEEDS_PAIRING -> Card(Modifier.fillMaxWidth()) { PairingCard(state, feedback, context, model) }
            SetupStep.NEEDS_CONNECTION -> Card(Modifier.fillMaxWidth()) { ConnectionCard(state, feedback, model, context) }
            SetupStep.FINISHING -> Card(Modifier.fillMaxWidth()) { FinishingCard(state, model, feedback, context) }
            SetupStep.READY -> {}
        }
    }
}

/** Kind 0: how to turn Developer options on, with About phone one tap away. */
@Composable
private fun DeveloperOptionsCard(state: UiState, feedback: HapticFeedback, context: Context, model: MainViewModel) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Turn on Developer options", style = MaterialTheme.typography.titleMedium)
        Text(
            "This sounds technical. It is not, and nothing about your phone changes.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Steps(
            "Tap About phone below.",
            "Find Build number and tap it seven times. On some phones it sits inside Software information or Version, or the row itself is called OS version.",
            "Type your PIN if asked.", "Come back to JemRec - it notices on its own.",
        )
        Text(
            "A message saying you are now a developer means it worked.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Kind 1 opens About phone and falls back to the main Settings screen.
        Button(onClick = SetupScreenKtExternalSyntheticLambda1(feedback, context, 1)) { Text("About phone") }
        // Shown only when the phone does not report the Developer options state: the user's word
        // carries setup on.
        if (state.developerOptionsHidden) {
            Text(
                "This phone does not tell JemRec whether Developer options are on. If they are, carry on.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            TextButton(
                onClick = {
                    tap(feedback)
                    model.recorder.actions.run(Action.DEVELOPER_OPTIONS_ON) { RetryFinish(model.recorder).confirmDeveloperOptions() }
                },
                enabled = !state.busy,
            ) { Text("Carry on") }
        }
    }
}

/** Kind 1: pairing through the code typed into the JemRec notification. */
@Composable
private fun PairingCard(state: UiState, feedback: HapticFeedback, context: Context, model: MainViewModel) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        val usbDebugging = state.usbDebugging
        val busy = state.busy
        val pairingDays = state.pairingDays
        val pairingKept = state.pairingKept
        val pairingLost = state.pairingLost
        val wirelessDebuggingOn = state.wirelessDebuggingOn
        // Only OFF counts as USB debugging being off; UNKNOWN is taken as on.
        val switchesOn = usbDebugging != GlobalSettings.Reading.OFF && wirelessDebuggingOn
        Text(
            if (switchesOn) "Pair with this phone" else "Turn on debugging and pair",
            style = MaterialTheme.typography.titleMedium,
        )
        // Stays empty when the pairing was lost, because the lost message already explains
        // deletion.
        var rememberNote = ""
        if (pairingLost) {
            val deletionNote = if (pairingKept) {
                ""
            } else {
                " Android deletes it " + pairingDays(pairingDays) +
                    " after it is made, unless Keep JemRec paired is on in Settings."
            }
            Text(
                "Wireless debugging no longer lets JemRec in, as happens once its pairing is deleted." +
                    deletionNote + " Pair again to record calls; your recordings and settings stay as they are.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Text(
            "Android shows the pairing code in a small window that closes if you leave Settings, so you type it into the JemRec notification instead.",
            style = MaterialTheme.typography.bodyMedium,
        )
        if (!wirelessDebuggingOn) {
            Text("Be on Wi-Fi first: Wireless debugging only stays on with Wi-Fi.", style = MaterialTheme.typography.bodyMedium)
        }
        if (state.systemOptimizationSwitch) {
            Text(
                "This phone will not let JemRec finish setting up until one more switch is on, in Developer options too: Disable system optimization, at the end of the Apps section (on older phones: Disable permission monitoring; where it says just Permission monitoring, turn that off instead). Not there? Set the phone's language to English, turn it on, then set the language back. Leave it that way afterwards.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The code is typed into the notification, so blocked notifications get error-coloured
        // text and a button to notification settings.
        if (state.pairingNotificationsBlocked) {
            Text(
                "JemRec's notifications are turned off, so the code box cannot appear. Turn them on first.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Kind 2 tries the pairing channel's settings first, then the app's notification
            // settings.
            FilledTonalButton(onClick = SetupScreenKtExternalSyntheticLambda1(feedback, context, 2)) {
                Text("Turn on notifications")
            }
        }
        val skin = AdbdState.current()
        // With switches on this gives 1 + 2 = 3 steps, otherwise 3 + 2 = 5.
        val steps = buildList<String> {
            if (switchesOn) {
                add("Tap Open settings below, open Wireless debugging (search Settings for it if needed) and tap Pair device with pairing code. Leave the code window open.")
            } else {
                add(developerOptionsStep(skin, state.developerOptionsHidden))
                add(debuggingSwitchesStep(state.usbDebugging, wirelessDebuggingOn, false))
                add("Open Wireless debugging and tap Pair device with pairing code. Leave the code window open.")
            }
            add("Swipe down from the top of the screen, tap Enter code on the JemRec notification, type the six digits and send.")
            add("The notification says what happens next. If a switch went off, turn it back on - it connects by itself, no new code needed. When it says done, come back here.")
        }.toTypedArray()
        Steps(*steps)
        // keepPairedWaiting null counts as not waiting. Kept or waiting gives the "only once"
        // note; neither, and not lost, the expiry note; lost, no note.
        if (!pairingKept && state.keepPairedWaiting != true) {
            if (!pairingLost) {
                rememberNote = " The phone remembers it after restarts, for " + pairingDays(pairingDays) +
                    " - unless Keep JemRec paired is on in Settings."
            }
        } else if (!pairingLost) {
            rememberNote = " You only do this once; the phone remembers it after restarts."
        }
        Text(
            "The JemRec notification is already waiting for you - if it slides away, swipe down again." + rememberNote,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Kind 0 shows the pairing notification before opening Settings, so the code box is
            // already waiting.
            Button(onClick = SetupScreenKtExternalSyntheticLambda32(feedback, model, context, 0), enabled = !busy) {
                Text("Open settings")
            }
            TextButton(
                onClick = {
                    tap(feedback)
                    model.recorder.actions.run(Action.PAIR_FROM_SHADE) { model.recorder.pairFromShade() }
                },
                enabled = !busy,
            ) { Text("Show the code box again") }
        }
    }
}

/** Kind 2: paired, but JemRec has not reached the phone yet. */
@Composable
private fun ConnectionCard(state: UiState, feedback: HapticFeedback, model: MainViewModel, context: Context) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Finish connecting", style = MaterialTheme.typography.titleMedium)
        Text(
            "Already paired - JemRec only needs to reach this phone once. You will not pair again.",
            style = MaterialTheme.typography.bodyMedium,
        )
        val usbDebugging = state.usbDebugging
        val wirelessDebuggingOn = state.wirelessDebuggingOn
        // When both switches read on (USB not OFF) the trouble is reaching the phone, so only Try
        // again is offered. Otherwise the switch steps are shown.
        if (usbDebugging != GlobalSettings.Reading.OFF && wirelessDebuggingOn) {
            Text(
                if (usbDebugging == GlobalSettings.Reading.UNKNOWN)
                    "Wireless debugging is on, but JemRec could not reach this phone just now. Check that USB debugging is on too, then tap Try again."
                else
                    "Both switches are on, but JemRec could not reach this phone just now. Tap Try again.",
                style = MaterialTheme.typography.bodyMedium,
            )
            FilledTonalButton(
                onClick = {
                    tap(feedback)
                    val recorder = model.recorder
                    // Only one reconnect at a time.
                    if (recorder.reconnecting.compareAndSet(false, true)) {
                        recorder.actions.run(Action.CONNECT) { recorder.reconnect() }
                    }
                },
                enabled = !state.busy,
            ) { Text("Try again") }
        } else {
            Steps(
                developerOptionsStep(AdbdState.current(), state.developerOptionsHidden),
                debuggingSwitchesStep(usbDebugging, wirelessDebuggingOn, true),
                "Stay on that screen a few seconds so JemRec connects, then come back here.",
            )
            // Kind 1 starts a reconnect unless one is already running, then opens Settings either
            // way.
            Button(onClick = SetupScreenKtExternalSyntheticLambda32(feedback, model, context, 1)) { Text("Open settings") }
        }
    }
}

/** Kind 3: the recorder is starting; on failure, why, with the retry and Settings buttons (kind 4). */
@Composable
private fun FinishingCard(state: UiState, model: MainViewModel, feedback: HapticFeedback, context: Context) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Null means no failure was reported.
        val finishFailed = state.finishFailed
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The spinner hides only when a failure is reported and nothing is busy; a retry in
            // progress brings it back.
            if (finishFailed == null || state.busy) CircularProgressIndicator()
            Text("Almost done", style = MaterialTheme.typography.titleMedium)
        }
        if (finishFailed == null) {
            Text(
                "Paired. JemRec is starting the recorder now. This takes a few seconds, and there is nothing left for you to do.",
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            Text("Paired, but starting the recorder did not work: " + finishFailed, style = MaterialTheme.typography.bodyMedium)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Button(onClick = model::retryFinish, enabled = !state.busy) { Text("Try again") }
                // Kind 0 opens Setup settings.
                TextButton(onClick = SetupScreenKtExternalSyntheticLambda1(feedback, context, 0)) { Text("Open settings") }
            }
        }
    }
}

/** Numbered steps, one line each. */
@Composable
internal fun Steps(vararg lines: String) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        lines.forEachIndexed { i, line -> Text("${i + 1}. $line", style = MaterialTheme.typography.bodyMedium) }
    }
}

/** How long Android keeps a pairing, in words: 7 gives "7 days". */
internal fun pairingDays(days: Int): String = if (days == 1) "1 day" else "$days days"

/**
 * The step that gets the user to Developer options, where this phone's [skin] keeps them. When
 * the phone hides whether they are on, the step says how to turn them on if they are missing.
 */
internal fun developerOptionsStep(skin: DeviceSkin, hidden: Boolean): String {
    val where = when (skin) {
        DeviceSkin.SAMSUNG -> "Settings, then Developer options at the bottom"
        DeviceSkin.XIAOMI -> "Settings, then Additional settings, then Developer options"
        DeviceSkin.OPLUS -> "Settings, then System settings (or Additional settings), then Developer options"
        DeviceSkin.HONOR, DeviceSkin.HUAWEI -> "Settings, then System & updates, then Developer options"
        DeviceSkin.STOCK, DeviceSkin.UNKNOWN -> "Settings, then System, then Developer options"
    }
    val missing = if (hidden) " If they are not there, turn them on first: tap Build number in About phone seven times." else ""
    return "Open $where.$missing"
}

/**
 * The step that turns on the debugging switches that are off: USB debugging only when it reads
 * OFF, Wireless debugging when it is off. [connecting] asks the user to stay for the connection.
 */
internal fun debuggingSwitchesStep(usb: GlobalSettings.Reading, wirelessOn: Boolean, connecting: Boolean): String {
    val off = buildList {
        if (usb == GlobalSettings.Reading.OFF) add("USB debugging")
        if (!wirelessOn) add("Wireless debugging")
    }
    val turnOn =
        if (off.isEmpty()) "Check that USB debugging and Wireless debugging are both on"
        else "Turn on " + off.joinToString(" and ")
    // Wireless debugging asks whether to allow the Wi-Fi it is turned on in.
    val allow = if (!wirelessOn) ", and tap Allow if Android asks about this Wi-Fi" else ""
    return turnOn + allow + if (connecting) "." else ", then stay in Developer options."
}
