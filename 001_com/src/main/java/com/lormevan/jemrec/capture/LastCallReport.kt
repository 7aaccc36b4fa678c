package com.lormevan.jemrec.capture

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.content.edit

import com.lormevan.jemrec.calls.AfterCall
import com.lormevan.jemrec.recorder.DaemonClient
import com.lormevan.jemrec.recorder.DaemonLauncher

/**
 * Recording mode and recorder-status helpers for the capture side.
 */
object LastCallReport {

    /**
     * The stored recording mode; [RecordingMode.AUTOMATIC] when it is unset or
     * can't be read.
     */
    fun of(context: Context): RecordingMode = runCatching {
        // An unknown stored name makes valueOf throw, and runCatching turns that into AUTOMATIC.
        RecordingMode.valueOf(
            context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
                .getString("recording_mode", RecordingMode.AUTOMATIC.name)
                ?: RecordingMode.AUTOMATIC.name
        )
    }.getOrDefault(RecordingMode.AUTOMATIC)

    fun set(context: Context, mode: RecordingMode) {
        // The two writes are separate edits. Both run even when the mode is unchanged, so setting
        // the same mode still restarts the coverage window.
        context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit { putString("recording_mode", mode.name) }
        // Mode changed = restart the coverage window.
        context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit { putLong("calls_covered_since", System.currentTimeMillis()) }
        // Runs after both writes, so it sees the new mode and window start.
        AfterCall.note(context)
    }

    /**
     * Asks the running call monitor to stop. If starting the service with the
     * stop request is refused, the service is stopped directly.
     */
    fun stop(context: Context) {
        // When the monitor is not marked running, nothing is sent or stopped.
        if (CallMonitorService.running) {
            val intent = Intent(context, CallMonitorService::class.java)
                .setAction("com.lormevan.jemrec.STOP_MONITOR")
                .putExtra("token", DaemonClient.token(context))
            // startService can throw, for example when background starts are refused. Any failure
            // of the direct stop is ignored.
            val error = runCatching { context.startService(intent) }.exceptionOrNull()
            if (error != null) {
                Log.w("JemRec", "service: the stop's start was refused; stopping it directly", error)
                runCatching { context.stopService(Intent(context, CallMonitorService::class.java)) }
            }
        }
    }

    /**
     * Does the recorder daemon answer? A quick running check first; only when
     * that says no is the confirmed check asked.
     */
    suspend fun recorderAnswers(context: Context): Boolean =
        if (DaemonLauncher.isRunning(context)) true
        else DaemonLauncher.isRunningConfirmed(context)

    /** Queues a keep-alive run behind the after-call ones: it revives a recorder that stopped and saves what it holds. */
    fun queue(context: Context) = RecorderKeepAlive.runOnce(context, "jemrec.keepalive.aftercall", false, null)
}
