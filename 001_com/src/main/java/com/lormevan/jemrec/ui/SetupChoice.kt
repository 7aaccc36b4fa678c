package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp

/**
 * What a setup card's buttons ask for ([MainViewModel.dispatch]): the card's second button, or
 * [DismissNotice], its first, which leaves things as they are and moves setup on.
 */
sealed interface SetupChoice {
    /** "Leave it", "Keep it", "Not now": the choice is stored as made, nothing changes. */
    data object DismissNotice : SetupChoice

    /** "Keep it paired": Android's pairing timeout off. */
    data object KeepPairingAlive : SetupChoice

    /** "Hide it": the debugging notification cleared. */
    data object HideDebuggingNotification : SetupChoice

    /** The background card's second button: this phone's start-up settings. */
    data object OpenBackgroundSettings : SetupChoice
}

internal fun keepPairingAlive(): SetupChoice = SetupChoice.KeepPairingAlive

internal fun hideDebuggingNotification(): SetupChoice = SetupChoice.HideDebuggingNotification

internal fun openBackgroundSettings(): SetupChoice = SetupChoice.OpenBackgroundSettings

/**
 * A setup card's two buttons, side by side, [enabled] while no action is under way; [action]
 * gets the tapped one's index.
 */
@Composable
internal fun ButtonPair(labels: List<String>, modifier: Modifier = Modifier, enabled: Boolean = true, action: (Int) -> Unit) {
    val feedback = LocalHapticFeedback.current
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        labels.forEachIndexed { index, label ->
            FilledTonalButton(
                onClick = {
                    tap(feedback)
                    action(index)
                },
                modifier = Modifier.weight(1f),
                enabled = enabled,
            ) { Text(label) }
        }
    }
}
