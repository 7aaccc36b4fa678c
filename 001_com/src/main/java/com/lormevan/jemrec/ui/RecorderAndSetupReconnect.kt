package com.lormevan.jemrec.ui

/**
 * Looks for ADB up to six times, stopping at the first hit, then rechecks the
 * setup either way. `reconnecting` is cleared whatever happens.
 */
private suspend fun RecorderAndSetup.reconnect() {
    try {
        for (attempt in 0 until 6) {
            if (lookForAdb(app)) break
        }
        recheckSetup()
    } finally {
        // Cleared even if the search or recheck throws, so another reconnect can start.
        reconnecting.set(false)
    }
}
