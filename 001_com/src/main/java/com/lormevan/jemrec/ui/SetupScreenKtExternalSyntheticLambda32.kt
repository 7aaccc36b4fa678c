/*
 * Click handlers for the pairing and reconnect buttons. Both tap and end by opening the setup's
 * settings page. Kind 0 first shows the pairing notification, and any other kind first queues a
 * reconnect under Action.CONNECT.
 */
package com.lormevan.jemrec.ui

import android.content.Context
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.lormevan.jemrec.setup.PairingNotification
import com.lormevan.jemrec.setup.Setup

class SetupScreenKtExternalSyntheticLambda32(
    val feedback: HapticFeedback,
    val model: MainViewModel,
    val context: Context,
    val kind: Byte,
) : Function0<Unit> {

    override fun invoke() {
        when (kind.toInt()) {
            0 -> {
                tap(feedback)
                PairingNotification.show(model.recorder.app)
                Setup.openSettings(context)
            }
            else -> {
                tap(feedback)
                val recorder = model.recorder
                // Starts at most one reconnect at a time.
                if (recorder.reconnecting.compareAndSet(false, true)) {
                    val actions = recorder.actions
                    actions.run(Action.CONNECT) { recorder.reconnect() }
                }
                // Settings opens even when a reconnect was already running and no new one was
                // queued.
                Setup.openSettings(context)
            }
        }
    }
}
