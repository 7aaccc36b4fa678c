/*
 * Wraps an action so tap is called with the feedback before the action runs.
 */
package com.lormevan.jemrec.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback

private class TapThenRun(
    private val feedback: HapticFeedback,
    private val run: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        tap(feedback)
        run()
    }
}
