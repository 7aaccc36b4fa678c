/*
 * Renders one of two composable bodies from a single class: an empty-library placeholder for a
 * lazy list or a permission card body for a column. Which body runs is fixed by the public
 * constructor used, through a byte tag. The invoke method casts its argument to the scope that
 * body expects. Both bodies read UiState to decide what to show, and their buttons first give a
 * long-press haptic and then call the matching PermissionRequest method.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lormevan.jemrec.capture.AudioAccess

/**
 * Holds a tag that selects the body, plus the state, haptics and permission request both bodies
 * share.
 */
class HomeScreenLambda60 private constructor(
    private val classId:  Byte,
    private val state:    UiState,
    private val feedback: HapticFeedback,
    private val request:  PermissionRequest,
) {
    /**
     * Only the argument order sets this one apart from the other constructor: feedback first gives
     * tag 1, which selects PermissionsPrompt.
     */
    constructor(feedback: HapticFeedback, request: PermissionRequest, state: UiState) : this(1, state, feedback, request) {
    }

    /**
     * With state first, the tag is 0, which selects LibraryAllEmpty in invoke.
     */
    constructor(state: UiState, feedback: HapticFeedback, request: PermissionRequest) : this(0, state, feedback, request) {
    }

    @Composable
    operator fun invoke(p1: Any?) {

        // Only tag 0 picks the placeholder, and every other value falls to the permission card.
        // The argument must be the scope the chosen body expects, so a null or wrong-typed
        // argument makes the cast throw.
        when (this.classId.toInt()) {
            0 -> LibraryAllEmpty(
                p1 as LazyItemScope,
            )
            else -> PermissionsPrompt(
                p1 as ColumnScope,
            )
        }

    }

    // Empty-library placeholder shown as a list item.
    @Composable
    private fun LibraryAllEmpty(scope: LazyItemScope) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 56.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Phone,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Text(
                "No recordings yet",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
            )
            // The explanation and the Allow access button appear only while the app cannot read
            // audio. When canReadAudio is true, only the icon and title show.
            if (!state.canReadAudio) {
                Text(
                    "If JemRec was installed on this phone before, the calls it recorded then are still here. " + AudioAccess.askFor,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Keying remember on feedback and request rebuilds the click lambda only when one
                // of them changes, so the button gets the same instance across recompositions.
                val onClick = remember(feedback, request) {
                    {
                        // The haptic fires before the request, so the user feels the tap even if a
                        // system dialog then takes over.
                        feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                        request.askForAudio()
                    }
                }
                FilledTonalButton(onClick = onClick) {
                    Text("Allow access")
                }
            }
        }
    }

    // Card content asking the user to grant the app's permissions.
    @Composable
    private fun PermissionsPrompt(scope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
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
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // This handler follows the same keyed-remember pattern as the placeholder, but it asks
            // for every permission, not just audio.
            val onClick = remember(feedback, request) {
                {
                    feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                    request.askForAll()
                }
            }
            // The button is disabled while state.busy is true, so taps cannot start a second
            // request during one already in progress.
            Button(onClick = onClick, enabled = !state.busy) {
                Text("Allow")
            }
        }
    }
}
