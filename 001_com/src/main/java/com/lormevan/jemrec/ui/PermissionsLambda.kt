/*
 * Builds the permissions step of setup. PermissionsCard reads the haptic feedback from the
 * composition and wraps a PermissionsLambda in a full-width Card. The lambda is a composable
 * function object taking a ColumnScope. It is called at once with the Card's scope, ignores that
 * scope, and lays out its own padded Column holding a title, two explanation lines and an Allow
 * button.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp

/** Card content that explains the app's permissions and asks for them. */
private class PermissionsLambda(
    private val state: UiState,
    private val feedback: HapticFeedback,
    private val request: PermissionRequest,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Allow permissions", style = MaterialTheme.typography.titleMedium)
            Text(
                "Tap Allow below, then Allow to each question Android asks.",
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                "They let JemRec show you when a call is being recorded, and find recordings it made before. It never uses your microphone.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Disabled while state.busy is true; a tap passes the captured feedback and request to
            // permissionAction.
            Button(
                onClick = { permissionAction(feedback, request) },
                enabled = !state.busy,
            ) { Text("Allow") }
        }
    }
}

/** The setup's permissions step: the card above, asking through [request]. */
@Composable
internal fun PermissionsCard(state: UiState, request: PermissionRequest) {
    // LocalHapticFeedback can only be read inside a composable, so it is read here and captured in
    // the lambda's constructor.
    val feedback = LocalHapticFeedback.current
    // this is the Card's ColumnScope; a new PermissionsLambda is created and invoked on every
    // recomposition of the card.
    Card(Modifier.fillMaxWidth()) { PermissionsLambda(state, feedback, request)(this) }
}
