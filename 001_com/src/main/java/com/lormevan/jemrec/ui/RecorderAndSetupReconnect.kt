package com.lormevan.jemrec.ui

import com.lormevan.jemrec.adb.AdbTransport

/**
 * Looks for ADB up to six times, stopping at the first hit, then rechecks the
 * setup either way. `reconnecting` is cleared whatever happens.
 */
internal suspend fun RecorderAndSetup.reconnect() {
    try {
        for (attempt in 0 until 6) {
            if (AdbTransport.autoConnect(app, 6_000L).isSuccess) break
        }
        recheckSetup()
    } finally {
        // Cleared even if the search or recheck throws, so another reconnect can start.
        reconnecting.set(false)
    }
}
