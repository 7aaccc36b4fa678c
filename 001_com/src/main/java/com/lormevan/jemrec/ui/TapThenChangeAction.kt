package com.lormevan.jemrec.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback

/** Tap feedback, then forward [value] if it differs from [current], then run [afterChange] if asked to. */
class TapThenChangeAction<T>(
    private val feedback: HapticFeedback,
    private val value: T,
    private val current: T,
    private val onChange: (T) -> Unit,
    private val runAfter: Boolean,
    private val afterChange: () -> Unit,
) : () -> Unit {

    override fun invoke() {
        tap(feedback)
        // Choosing the current value again only taps; onChange is not called.
        if (value != current) {
            onChange(value)
        }
        // afterChange runs whether or not the value changed.
        if (runAfter) {
            afterChange()
        }
    }
}
