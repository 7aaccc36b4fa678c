/*
 * Builds the settings list from one UiState snapshot and sends every click or switch change
 * straight to MainViewModel. Rows never change state themselves: a switch passes its new value to
 * a view-model setter, and the row redraws when a new UiState arrives. Where the state carries a
 * refusal or failure, the row replaces its usual description with that problem and paints it in
 * the error colour instead of onSurfaceVariant. The rules, trash, off-mode and Diagnostics rows
 * open other screens rather than toggling anything.
 */
package com.lormevan.jemrec.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.lormevan.jemrec.setup.Setup.GrantProblem

/** The settings rows: each one shows its own problem in the error colour. */
@Composable
internal fun SettingsPanel(state: UiState, viewModel: MainViewModel) {
    // Computed once so the row's text and its colour both come from the same summary; the nothing
    // flag turns the text red.
    val rulesSummary = rulesSummary(state)
    SettingsRow(
        "Whose calls to keep", description = rulesSummary.text, icon = Icons.Default.Person,
        descriptionColor = if (rulesSummary.nothing) {
            MaterialTheme.colorScheme.error
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        },
        onClick = { viewModel.showScreen(Screen.RECORDING_RULES) }
    )
    SwitchRow(
        "Show who called", checked = state.voipNames,
        onCheckedChange = viewModel::setVoipNames,
        description = when (state.voipNamesProblem) {
            GrantProblem.DENIED -> "Could not turn this on: Android refused it."
            GrantProblem.UNREACHABLE ->
                "Could not turn this on: the recorder did not answer. Try again once JemRec is ready to record."
            null -> "From each app's call notification"
        },
        descriptionColor = if (state.voipNamesProblem != null) {
            MaterialTheme.colorScheme.error
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        },
        enabled = !state.busy
    )
    SwitchRow(
        "Show each call when it ends", checked = state.afterCallNotice,
        onCheckedChange = viewModel::setAfterCallNotice,
        description = if (state.afterCallNotice) "A notification with Play, Share and Delete"
        else "Only when a recording comes out silent",
        icon = Icons.Default.Notifications
    )
    SwitchRow(
        "Both sides in both ears", checked = state.bothEars,
        onCheckedChange = viewModel::setBothEars,
        description = if (state.bothEars) "Each ear hears the whole call"
        else "Each side of the call in its own ear, as recorded",
        icon = SettingsIcons.Headset
    )
    SwitchRow(
        "Numbers not in your contacts", checked = state.ruleOtherNumbers,
        onCheckedChange = viewModel::setRuleOtherNumbers,
        description = "And hidden numbers"
    )
    // The count picks the wording: 0 gives "Empty", 1 the singular, and for example 3 gives "3
    // recordings, restorable for 30 days".
    val trashed = state.trashed.size
    SettingsRow(
        "Recently deleted",
        description = when (trashed) {
            0 -> "Empty"
            1 -> "1 recording, restorable for 30 days"
            else -> "$trashed recordings, restorable for 30 days"
        },
        icon = Icons.Default.Delete,
        onClick = viewModel::showTrash
    )
    SettingsRow(
        "When JemRec is off", description = offModeTitle(state.offMode), icon = SettingsIcons.Power,
        onClick = { viewModel.showScreen(Screen.AWAY_FROM_WIFI) }
    )
    SwitchRow(
        "Keep JemRec paired", checked = state.pairingKept,
        onCheckedChange = viewModel::setKeepPaired,
        description = if (state.keepPairedRefused) "Could not change this: Android refused it"
        else if (state.keepPairedWaiting == true && !state.pairingKept)
            "Turns on when the recorder is running again"
        else if (state.keepPairedWaiting == false && state.pairingKept)
            "Turns off when the recorder is running again"
        else if (state.pairingKept)
            "No pairing is forgotten - nor a computer you allowed for USB debugging. Turned off, one older than Android's limit goes at once"
        else "Android forgets JemRec's pairing ${pairingDays(state.pairingDays)} after it is made. Then JemRec has to pair again",
        icon = SettingsIcons.Link,
        descriptionColor = if (state.keepPairedRefused) {
            MaterialTheme.colorScheme.error
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        }
    )
    val startWithoutWifi = state.startWithoutWifi
    // The port counts as ours only while it is also set, so portOurs on its own never selects the
    // switched-off port messages.
    val portOurs = state.portSet && state.portOurs
    SwitchRow(
        "Start without Wi-Fi", checked = state.startWithoutWifi,
        onCheckedChange = viewModel::setStartWithoutWifi,
        description = if (!startWithoutWifi && portOurs && state.portCloseFailed) {
            if (state.debuggingOff) {
                "This phone would not close debugging port 5555. Shut while debugging is off, it opens with it until the phone restarts"
            } else {
                "This phone would not close debugging port 5555. It stays open until the phone restarts"
            }
        } else if (!startWithoutWifi && portOurs && state.debuggingOff) {
            "Debugging port 5555 is closed while debugging is off. It opens with debugging, then closes once JemRec is on a Wi-Fi with Wireless debugging"
        } else if (!startWithoutWifi && portOurs) {
            "Debugging port 5555 is still open. It closes the next time JemRec is on a Wi-Fi with Wireless debugging, or the phone restarts"
        } else if (!startWithoutWifi) {
            "Turn JemRec back on with no Wi-Fi. Opens debugging port 5555 to any network the phone joins"
        } else if (state.portSet) {
            if (state.debuggingOff) {
                "Debugging port 5555 is closed while debugging is off. Turning JemRec on opens it again, with or without Wi-Fi"
            } else {
                "Debugging port 5555 is open to any network the phone joins. After a restart, JemRec needs Wi-Fi once"
            }
        } else if (state.portFailed) {
            "This phone would not open port 5555. JemRec asks again after a restart"
        } else {
            "Opens debugging port 5555 the next time JemRec starts on Wi-Fi"
        },
        icon = SettingsIcons.WifiOff,
        // A failure is shown only for the direction the switch currently asks for.
        descriptionColor = if (
            if (startWithoutWifi) state.portFailed && !state.portSet
            else state.portCloseFailed && portOurs
        ) {
            MaterialTheme.colorScheme.error
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        }
    )
    // Works like the caller-names switch: a DENIED or UNREACHABLE problem replaces the description
    // and turns it red.
    SwitchRow(
        "Hide the debugging notification", checked = state.debugNotificationHidden,
        onCheckedChange = viewModel::setHideDebugNotification,
        description = when (state.debugNotificationProblem) {
            GrantProblem.DENIED -> "Could not turn this on: Android refused it."
            GrantProblem.UNREACHABLE ->
                "Could not turn this on: the recorder did not answer. Try again once JemRec is ready to record."
            null -> "Debugging stays on for recording, so a paired computer can still connect on Wi-Fi"
        },
        icon = SettingsIcons.Hidden,
        descriptionColor = if (state.debugNotificationProblem != null) {
            MaterialTheme.colorScheme.error
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        }
    )
    SettingsRow(
        "Diagnostics",
        description = if (state.daemonRunning) "Recorder running" else "Recorder not running",
        icon = Icons.Default.Build,
        descriptionColor = if (state.daemonRunning) {
            MaterialTheme.colorScheme.onSurfaceVariant
        } else {
            MaterialTheme.colorScheme.error
        },
        onClick = { viewModel.setScreen(Screen.DIAGNOSTICS) }
    )
}
