package com.lormevan.jemrec.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.lormevan.jemrec.capture.AudioAccess
import com.lormevan.jemrec.setup.Setup

/** Taps and asks for the recording permissions (kind 0) or the setup permissions (any other kind). */
class HomeScreenLambda34(
    @JvmField val feedback: HapticFeedback,
    @JvmField val permissionRequest: PermissionRequest,
    @JvmField val kind: Byte,
) : Function0<Unit> {
    /**
     * Both kinds tap before starting the request, so feedback comes before any permission prompt.
     */
    override fun invoke() {
        when (kind.toInt()) {
            0 -> {
                HapticsKt.tap(feedback)
                permissionRequest.start(AudioAccess.PERMISSIONS)
            }
            else -> {
                HapticsKt.tap(feedback)
                permissionRequest.start(Setup.ASK_PERMISSIONS)
            }
        }
    }
}
