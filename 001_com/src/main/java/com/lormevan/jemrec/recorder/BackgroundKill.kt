/*
 * Holds two immutable value records, one describing an exit and one a start.
 */
package com.lormevan.jemrec.recorder

class BackgroundKill {
    data class Exit(val reason: Int, val timestampMs: Long, val importance: Int)
    data class Start(val pid: Int, val processStart: Boolean, val launchedNs: Long?, val wasStopped: Boolean)
}
