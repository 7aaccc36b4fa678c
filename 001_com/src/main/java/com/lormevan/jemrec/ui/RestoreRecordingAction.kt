/*
 * Callable that gives haptic feedback through tap, then restores the given recording from the view
 * model's trash.
 */
package com.lormevan.jemrec.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback

import com.lormevan.jemrec.recordings.Recording

private class RestoreRecordingAction(
    private val haptics: HapticFeedback,
    private val vm: MainViewModel,
    private val rec: Recording,
) : () -> Unit {
    override fun invoke() {
        tap(haptics)
        vm.trash.restore(rec)
    }
}
