package com.lormevan.jemrec.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback

/**
 * Taps, passes [desired] to [change] when it differs from [current], then
 * runs [commit] if [shouldCommit] is set.
 */
class SettingsChangeAction(
    val feedback: HapticFeedback,
    val desired: Any?,
    val current: Any?,
    val change: Function1<*, *>,
    val shouldCommit: Boolean,
    val commit: Function0<Unit>,
) : Function0<Unit> {
    override fun invoke() {
        // The tap always comes first, even when nothing changes.
        tap(this.feedback)
        val value = this.desired
        // The comparison uses equals, so an equal value skips change, but commit still runs when
        // shouldCommit is set.
        if (value != this.current) {
            @Suppress("UNCHECKED_CAST")
            (this.change as Function1<Any?, Any?>).invoke(value)
        }
        if (this.shouldCommit) {
            this.commit.invoke()
        }
    }
}
