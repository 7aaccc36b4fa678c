package com.lormevan.jemrec.capture

/**
 * Process exits and starts as the platform records them.
 */
internal object BackgroundKill {
    /**
     * Reason and importance keep the platform's integer codes unchanged.
     */
    data class Exit(val reason: Int, val timestampMs: Long, val importance: Int)

    /**
     * One process start, from the platform's own record.
     */
    data class Start(val pid: Int, val processStart: Boolean, val launchedNs: Long?, val wasStopped: Boolean)
}
