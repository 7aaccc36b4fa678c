/*
 * Keeps a named lazy-list item in view and starts on-demand call recording for the monitor
 * service. awaitStart feeds each snapshot of the scroll flag and layout into
 * HomeScreen9_1_2_2.awaitItem and returns at the first true result. startOnDemand asks the service
 * to start recording, then changes call state under the service's standDown lock, but only while
 * callEnds still equals the pinned epoch. After the lock it watches the recorder and goes
 * foreground, and it always ends with finishIfIdle.
 */
package com.lormevan.jemrec.ui

import android.media.AudioManager
import android.util.Log

import androidx.compose.foundation.lazy.LazyListMeasureResult
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow

import com.lormevan.jemrec.capture.CallMonitorService
import com.lormevan.jemrec.recordings.SavePlan

import kotlin.collections.toList
import kotlin.collections.toSet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first

/** Keeps item [name] scrolled into view on each layout until the flag in the snapshot turns true. */
private class HomeScreen9_1_2 {
    suspend fun awaitStart(state: LazyListState, pinned: Int, name: String) {
        // snapshotFlow emits again whenever the scroll flag or the layout it reads changes, so the
        // item is re-checked after every layout.
        snapshotFlow { state.isScrollInProgress to state.layoutInfo as LazyListMeasureResult }
            .first { HomeScreen9_1_2_2().awaitItem(it, pinned, state, name) }
    }

    /** Starts a recording on demand, then lets the service stand down ([finishIfIdle]) if idle. */
    suspend fun startOnDemand(scope: CoroutineScope, service: CallMonitorService, pinned: Int) {
        val started = CallMonitorService.startOnDemand.invoke(service)
        if (!started.isNullOrBlank()) {
            Log.i("JemRec", "monitor: on-demand recording started -> $started")
            val ctx = service
            val epoch = pinned
            var current = false
            // The epoch check stops a stale start from marking a new call. For example, with
            // pinned 3 and callEnds 4, current stays false and nothing is changed.
            synchronized(ctx.standDown) {
                current = ctx.callEnds == epoch
                if (current) {
                    if (started !in ctx.callFiles) {
                        ctx.callFiles.add(started)
                    }
                    CallMonitorService.heldNow = ctx.callFiles.toSet()
                    // The save plan is only noted once the same call holds two or more files.
                    if (ctx.callFiles.size > 1) {
                        SavePlan.note(
                            ctx,
                            ctx.callFiles.toList(),
                            false,
                        )
                    }
                    // Only the first start of a call resets phoneOutAt and stamps lastStartAtMs,
                    // so later starts keep the original start time.
                    if (!ctx.callInProgress) {
                        ctx.phoneOutAt = -1
                        ctx.lastStartAtMs = System.currentTimeMillis()
                    }
                    ctx.callInProgress = true
                    ctx.recordingNow = true
                    ctx.notRecording = false
                }
            }
            if (current) {
                ctx.watchTheRecorder()
                ctx.startForegroundCompat()
            }
        } else {
            Log.w("JemRec", "monitor: on-demand start did not take (call over?)")
            // Only enter the "in call" state if the audio mode says a call is up (or can't be read).
            val am = service.getSystemService(AudioManager::class.java)
            // A null AudioManager is treated as in call.
            val inCall = am == null || am.mode.let { it == AudioManager.MODE_IN_CALL || it == AudioManager.MODE_IN_COMMUNICATION }
            if (inCall) {
                val ctx = service
                val epoch = pinned
                var current = false
                synchronized(ctx.standDown) {
                    current = ctx.callEnds == epoch
                    if (current) {
                        if (!ctx.callInProgress) {
                            ctx.phoneOutAt = -1
                            ctx.lastStartAtMs = System.currentTimeMillis()
                        }
                        ctx.callInProgress = true
                    }
                }
                if (current) {
                    ctx.watchTheRecorder()
                    ctx.startForegroundCompat()
                }
            }
        }
        // finishIfIdle runs on both branches, whether or not the start took.
        service.finishIfIdle(scope.coroutineContext[Job])
    }
}
