package com.lormevan.jemrec.ui

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Stores the new `phoneLandscape` flag in the UI state. When it turns on while
 * the recorder is not enabled, starts waiting for the recorder (one wait at a
 * time, guarded by `awaitingRecorder`).
 */
internal class OnPhoneLandscapeChange(
    private val setup: RecorderAndSetup,
) : Function1<Boolean, Unit> {
    /**
     * If the switch to landscape overlaps a wait that is still pending, no second wait is started.
     */
    override fun invoke(nowLandscape: Boolean) {
        // Read before the update below changes the state.
        val wasEnabled = setup.state.value.enabled
        setup.state.update { it.copy(phoneLandscape = nowLandscape) }
        // compareAndSet comes last, so the flag is only claimed when a wait will really start.
        if (nowLandscape && !wasEnabled && setup.awaitingRecorder.compareAndSet(false, true)) {
            // The start slot is taken before launching, so it is already held when the coroutine
            // runs.
            setup.starts.begin()
            setup.scope.launch { setup.awaitRecorder() }
        }
    }
}

/** Stores the new `showLog` flag in the UI state. */
internal class OnShowLogChange(
    private val setup: RecorderAndSetup,
) : Function1<Boolean, Unit> {
    override fun invoke(show: Boolean) {
        setup.state.update { it.copy(showLog = show) }
    }
}

/** Stores the new `keepScreenOn` flag in the UI state. */
internal class OnKeepScreenOnChange(
    private val setup: RecorderAndSetup,
) : Function1<Boolean, Unit> {
    override fun invoke(keepOn: Boolean) {
        setup.state.update { it.copy(keepScreenOn = keepOn) }
    }
}
