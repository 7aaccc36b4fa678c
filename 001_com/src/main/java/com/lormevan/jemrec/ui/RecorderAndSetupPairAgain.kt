package com.lormevan.jemrec.ui

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * "Pair again": waits until [actions] is free, then runs [Action.CHECK_SETUP].
 */
internal suspend fun RecorderAndSetup.pairAgainCheckSetup() {
    val actions = actions
    // Suspends until the running action finishes, so the check cannot overlap it.
    actions.free()

    actions.run(Action.CHECK_SETUP) { recheckSetup() }
}

/** Rechecks the setup each time the distinct `enabled` value of the state changes. */
internal suspend fun RecorderAndSetup.pairAgainWatchState() {
    // A StateFlow collect never returns; this runs until the caller is cancelled.
    state.map { it.enabled }.distinctUntilChanged().collect { recheckSetup() }
}
