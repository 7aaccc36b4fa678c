package com.lormevan.jemrec.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback

import com.lormevan.jemrec.capture.AudioAccess
import com.lormevan.jemrec.capture.AudioCheck

/**
 * Every branch plays the haptic tap before starting the request. Ids 0, 1, 3 and 4 ask for
 * AudioCheck.PERMISSIONS, 2 asks for AudioAccess.PERMISSIONS, and any other id asks for
 * Setup.ASK_PERMISSIONS.
 */
private class PermissionAction(
    private val feedback: HapticFeedback,
    private val request: PermissionRequest,
    private val classId: Byte,
) : () -> Unit {
    override fun invoke() {
        when (classId.toInt()) {
            0 -> { tap(feedback); request.start(AudioCheck.PERMISSIONS) }
            1 -> { tap(feedback); request.start(AudioCheck.PERMISSIONS) }
            2 -> { tap(feedback); request.start(AudioAccess.PERMISSIONS) }
            3 -> { tap(feedback); request.start(AudioCheck.PERMISSIONS) }
            4 -> { tap(feedback); request.start(AudioCheck.PERMISSIONS) }
            else -> { tap(feedback); request.start(Setup.ASK_PERMISSIONS) }
        }
    }
}
