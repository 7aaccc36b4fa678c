package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

/** The card's action row. The first button only appears when the recordings folder
 *  is not the default one; the second is always there. */
private class HomeActionsLambda(
    private val state: UiState,
    private val onEnable: () -> Unit,
    private val onDismiss: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Dismiss sits at the start when the first button is hidden, and after it otherwise.
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            if (!state.usingDefaultFolder) {
                // Disabled while state.busy is set. Dismiss has no such check and stays tappable
                // then.
                TextButton(onClick = onEnable, enabled = !state.busy) { Text("Enable JemRec access") }
            }
            TextButton(onClick = onDismiss) { Text("Dismiss") }
        }
    }
}
