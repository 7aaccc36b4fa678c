package com.lormevan.jemrec.ui

import com.lormevan.jemrec.recorder.RecorderLifecycle
import com.lormevan.jemrec.recorder.RecorderSwitch
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.withLock

/**
 * Finishes turning the recorder on or off: waits for the turn, rechecks the setup if the switch reads as
 * asked, and when turning on always releases the start hold afterwards, whether or not the recheck ran or threw.
 */
internal class SetEnabled(
    private val turned: Job,
    private val setup: RecorderAndSetup,
    private val on: Boolean,
) {
    suspend fun run() {
        try {
            turned.join()
            // If the switch no longer reads as asked, for example because another toggle overrode
            // it, the recheck is skipped; that toggle's work, under the lifecycle lock, is waited
            // for, so the reading after this sees how it ended.
            if (RecorderSwitch.isOn(setup.app) != on) {
                RecorderLifecycle.lifecycle.withLock {}
                return
            }
            setup.recheckSetup()
        } finally {
            // This runs on return, throw and cancellation alike, releasing the hold only for
            // turning on.
            if (on) setup.starts.end()
        }
    }
}
