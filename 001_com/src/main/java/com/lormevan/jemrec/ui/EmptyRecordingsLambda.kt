/*
 * Draws the row a lazy list shows when it has no recordings, as a class that implements a
 * composable LazyItemScope extension function, so an instance can stand where item content is
 * expected. Its constructor captures the UI state, the haptic feedback and the permission request.
 * Each composition reads state.canReadAudio to decide whether the access text and button are
 * added, and the button passes the captured feedback and request to permissionAction.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.FilledTonalButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.foundation.background
import com.lormevan.jemrec.capture.AudioAccess

/** Shown in the list when there are no recordings. While audio can't be read, it explains
 *  that earlier recordings may still be there and offers to ask for access. */
private class EmptyRecordingsLambda(
    private val state: UiState,
    private val feedback: HapticFeedback,
    private val request: PermissionRequest,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        // spacedBy puts 16dp between neighbouring children, so the number of gaps drops when the
        // access text and button are left out.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp, vertical = 56.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // clip comes before background so the fill is drawn inside the 56dp circle; in the
            // other order the square fill would show around it.
            Box(
                Modifier
                    .size(56.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                // A null content description marks the icon as decorative for accessibility
                // services.
                Icon(
                    Icons.Filled.Phone,
                    null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Text(
                "No recordings yet",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
            )
            if (!state.canReadAudio) {
                // The message is the fixed sentence followed by AudioAccess.askFor, joined at
                // composition time.
                Text(
                    "If JemRec was installed on this phone before, the calls it recorded " +
                        "then are still here. ${AudioAccess.askFor}",
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The button holds no state of its own; a click only calls permissionAction with
                // the captured feedback and request.
                FilledTonalButton({
                                    permissionAction(
                                        feedback,
                                        request,
                                    )
                                }, ) { Text("Allow access to recordings") }
            }
        }
    }
}
