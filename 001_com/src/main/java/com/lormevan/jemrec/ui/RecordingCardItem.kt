/*
 * Draws one recording as a lazy-list row. The row shows an avatar, a title line, a detail line and
 * a Restore button. Each row is built by invoking the object with the row's index into `items`.
 * The detail line joins the when-label, the duration and a countdown to expiry. It leaves out any
 * part that is absent. Tapping Restore gives haptic feedback and hands the recording to the view
 * model, but only while the state is not busy.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lormevan.jemrec.recordings.Recording

class RecordingCardItem(
    val items: List<Recording>,
    val feedback: HapticFeedback,
    val model: MainViewModel,
    val state: UiState,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val recording = items[index]
        // The divider goes above every row except the first, so dividers appear only between rows.
        if (index > 0) HorizontalDivider()
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp).padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val caller = recording.caller
            val whenLabel = recording.whenLabel
            CallerAvatar(caller, recording.callerPhoto)
            Column(modifier = Modifier.weight(1f)) {
                // When there is no caller, the when-label takes the title line instead.
                Text(
                    text = caller ?: whenLabel,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Without a caller the when-label already heads the row.
                val sub = if (caller != null) whenLabel else null
                val dur = recording.durationLabel
                // If `expiresAtMillis` is null there is no countdown, and the detail line shows
                // only the when-label and duration.
                val expiry = recording.expiresAtMillis?.let { millis ->
                    val left = millis - System.currentTimeMillis()
                    // Whole days left, rounded up.
                    val days = if (left <= 0L) 0L else (left + 86_399_999L) / 86_400_000L
                    // For example, 1 ms left rounds up to 1 day and shows "goes tomorrow", while
                    // 86,400,001 ms left rounds up to 2 days and shows "goes in 2 days". Any time
                    // at or past expiry shows "goes today".
                    when {
                        days <= 0L -> "goes\u00a0today"
                        days == 1L -> "goes\u00a0tomorrow"
                        else -> "goes\u00a0in\u00a0${days}\u00a0days"
                    }
                }
                // Null parts are dropped before joining. The non-breaking spaces keep each expiry
                // phrase on one line when the text wraps.
                Text(
                    text = listOfNotNull(sub, dur, expiry).joinToString(" \u00b7 "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The click lambda is remembered with these three keys, so it is rebuilt only when the
            // feedback, the model or the recording changes.
            val onClick = remember(feedback, model, recording) {
                {
                    feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                    model.restore(recording)
                }
            }
            // The button is disabled while `state.busy` is set, which stops a second restore from
            // starting while one is running.
            TextButton(onClick = onClick, enabled = !state.busy) {
                Text("Restore")
            }
        }
    }
}
