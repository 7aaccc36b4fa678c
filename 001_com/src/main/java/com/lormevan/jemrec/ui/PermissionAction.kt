package com.lormevan.jemrec.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback

import com.lormevan.jemrec.capture.AudioAccess
import com.lormevan.jemrec.setup.Setup

/**
 * Every branch plays the haptic tap before starting the request. Ids 0 to 4 ask for
 * AudioAccess.PERMISSIONS (AudioCheck.PERMISSIONS in some callers, the same permission), and any
 * other id asks for Setup.ASK_PERMISSIONS.
 */
private class PermissionAction(
    private val feedback: HapticFeedback,
    private val request: PermissionRequest,
    private val classId: Byte,
) : () -> Unit {
    override fun invoke() {
        when (classId.toInt()) {
            0 -> { tap(feedback); request.start(AudioAccess.PERMISSIONS.first()) }
            1 -> { tap(feedback); request.start(AudioAccess.PERMISSIONS.first()) }
            2 -> { tap(feedback); request.start(AudioAccess.PERMISSIONS.first()) }
            3 -> { tap(feedback); request.start(AudioAccess.PERMISSIONS.first()) }
            4 -> { tap(feedback); request.start(AudioAccess.PERMISSIONS.first()) }
            else -> { tap(feedback); request.start(Setup.ASK_PERMISSIONS) }
        }
    }
}

/** The permissions card's Allow: setup's permission, asked with a tap. */
internal fun permissionAction(feedback: HapticFeedback, request: PermissionRequest) =
    PermissionAction(feedback, request, 5)()
