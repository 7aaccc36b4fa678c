/*
 * Wraps a click callback so a haptic tap plays before it runs; both id branches do exactly this,
 * in that order.
 */
package com.lormevan.jemrec.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback

private class HapticClickAction(
    private val feedback: HapticFeedback,
    private val function: () -> Unit,
    private val classId: Byte,
) : () -> Unit {
    override fun invoke() {
        when (classId.toInt()) {
            0 -> { tap(feedback); function() }
            else -> { tap(feedback); function() }
        }
    }
}
