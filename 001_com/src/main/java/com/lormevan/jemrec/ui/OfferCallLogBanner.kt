package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp
import com.lormevan.jemrec.calls.CallLogRows

/**
 * Above the recordings once there are some: the offer to name each recording's caller from the call
 * log. Its button asks for the call log, and is off while the app is busy.
 */
@Composable
fun OfferCallLogBanner(
    feedback: HapticFeedback,
    onGrantMicrophone: PermissionRequest,
    model: MainViewModel,
) {
    val state by model.state.collectAsState()
    Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Show who called", style = MaterialTheme.typography.titleMedium)
            Text(
                "Each recording labelled with the contact's name and photo, or the number, and a warning if a call ever goes by unrecorded. Needs your call log and contacts. Applies to recordings you already have.",
                style = MaterialTheme.typography.bodyMedium,
            )
            // A new permission request gets a fresh handler.
            val onClick =
                remember(feedback, onGrantMicrophone) {
                    {
                        feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                        onGrantMicrophone.start(CallLogRows.PERMISSIONS)
                    }
                }
            FilledTonalButton(onClick = onClick, modifier = Modifier.align(Alignment.End), enabled = !state.busy) {
                Text("Turn on")
            }
        }
    }
}
