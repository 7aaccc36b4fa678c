package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** The call list's row when the call log holds no calls. */
@Composable
fun EmptyCalls() {
    Text(
        "No calls in the call log yet.",
        Modifier.fillMaxWidth().padding(32.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** The call list's row when there are calls but the narrowing keeps none of them. */
@Composable
fun MatchNothing(narrowing: CallsNarrowing) {
    var message = "No messages match."
    // notRecorded takes precedence over messages, kept and favorites.
    if (narrowing.notRecorded) {
        message = "No unrecorded calls match."
    } else if (!narrowing.messages) {
        if (narrowing.kept) {
            message = "No calls with a kept recording match."
        } else if (narrowing.favorites) {
            message = "No calls with favourite contacts match."
        } else {
            message = "No calls match your search."
        }
    }
    NoMatches(message)
}

/** A day's heading over its calls, counting them. */
@Composable
fun DayHeader(day: Day, calls: List<KeyedCall>) {
    DayHeading(day, calls.size, incoming = true)
}
