package com.lormevan.jemrec.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback

/**
 * Tap feedback, then [callback] with [value] unless the row is already [selected].
 */
internal fun <T> tapThenCallback(
    feedback: HapticFeedback,
    selected: Boolean,
    callback: (T) -> Unit,
    value: T,
): () -> Unit = {
    tap(feedback)
    if (!selected) {
        // Tapping the row that is already selected still gives feedback but fires no callback.
        callback(value)
    }
}
