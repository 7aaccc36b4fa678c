package com.lormevan.jemrec.capture

import android.content.Context

import com.lormevan.jemrec.recorder.RecorderLifecycle

/**
 * Capture-side entry for starting the recorder; forwards to
 * [RecorderLifecycle.ensureRunning].
 */
object CaptureDaemon {
    /**
     * This suspends, so callers must be in a coroutine.
     */
    suspend fun ensureRunning(context: Context) = RecorderLifecycle.ensureRunning(context)
}
