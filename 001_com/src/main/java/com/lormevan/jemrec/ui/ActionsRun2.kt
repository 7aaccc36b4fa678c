/*
 * Runs one of eight suspend routines chosen by a kind code, casting the three untyped slots to
 * whatever that routine needs. run is the single entry point: it picks the routine by kind and
 * returns its result. Most routines return Unit. The worker routine returns the worker's future
 * result, and the mutex routine returns what Setup.reset gives back.
 */
package com.lormevan.jemrec.ui

import android.content.Context
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.relocation.BringIntoViewRequesterImpl
import androidx.compose.foundation.text.contextmenu.modifier.TextContextMenuToolbarHandlerNode
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuProvider
import androidx.compose.material3.TooltipStateImpl
import androidx.compose.runtime.withFrameNanos
import androidx.work.DirectExecutor
import androidx.work.ListenableWorker
import androidx.work.Logger
import androidx.work.impl.TAG
import androidx.work.impl.ToContinuation
import androidx.work.impl.WorkerWrapper
import com.lormevan.jemrec.answering.Greeting
import com.lormevan.jemrec.recorder.RecorderLifecycle
import com.lormevan.jemrec.setup.Setup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.ExecutionException

/**
 * Each kind expects particular types in receiver, action and block, so a mismatched slot fails
 * with ClassCastException when run reaches that routine.
 */
class ActionsRun2(private val kind: Int, private var receiver: Any?, private var action: Any?, private var block: Any?) {

    /**
     * Kinds 0 to 6 map one-to-one; any other code, such as 7, 9 or -1, falls through to
     * runBringIntoView.
     */
    suspend fun run(scope: CoroutineScope, value: Any?): Any? {
        return when (kind) {
            0 -> runActions(scope, value)
            1 -> runJob(scope, value)
            2 -> runContextMenu(scope, value)
            3 -> runTooltip(scope, value)
            4 -> runWorker(scope, value)
            5 -> runMutex(scope, value)
            6 -> runPreview(scope, value)
            else -> runBringIntoView(scope, value)
        }
    }

    private suspend fun runActions(scope: CoroutineScope, value: Any?) : Any? {
        (receiver as Actions).apply {
            free()
            // free is called on the Actions first, then holdingBusy takes the action's label and
            // the stored block, and this routine waits for that call to finish.
            holdingBusy((action as Action).label, block as suspend () -> Unit)
        }
        return Unit
    }

    /**
     * The job is joined before the block runs, so the block never starts until that job has
     * completed or been cancelled.
     */
    private suspend fun runJob(scope: CoroutineScope, value: Any?): Any? {
        (action as Job).join()
        (block as suspend CoroutineScope.() -> Unit).invoke(scope)
        return Unit
    }

    private suspend fun runContextMenu(scope: CoroutineScope, value: Any?): Any? {
        (action as TextContextMenuToolbarHandlerNode).apply {
            // The finally makes onHide run even if showing the menu throws or is cancelled; either
            // callback is skipped when null.
            try {
                onShow?.invoke()
                (block as TextContextMenuProvider)
                    .showTextContextMenu(this)
            } finally {
                onHide?.invoke()
            }
        }
        return Unit
    }

    private suspend fun runTooltip(scope: CoroutineScope, value: Any?): Any? {
        val pressed = action as MutableStateFlow<Boolean>
        with(block as TooltipStateImpl) {
            try {
                // pressed is set true before show, so the collector in finally starts from a held
                // press.
                pressed.value = true
                show(MutatePriority.PreventUserInput)
            } finally {
                // Keep the tooltip until the press is released
                if (isVisible) {
                    // A StateFlow never completes, so while the tooltip is visible this keeps the
                    // routine suspended until cancellation, dismissing whenever pressed becomes
                    // false.
                    pressed.collectLatest { if (!it) dismiss() }
                }
            }
        }
        return Unit
    }

    @Suppress("RestrictedApi")
    private suspend fun runWorker(scope: CoroutineScope, value: Any?): Any? {
        (action as ListenableWorker).apply {
            (receiver as WorkerWrapper).run {
                Logger.get().debug(TAG, "Starting work for ${workSpec.workerClassName}")
                val future = startWork()
                try {
                    // Already finished: read the result without suspending
                    if (future.isDone) {
                        // Tracks whether get was interrupted, so blocking reads retry and the flag
                        // is restored afterwards.
                        var interrupted = false
                        try {
                            while (true) {
                                try {
                                    return future.get()
                                } catch (e: InterruptedException) {
                                    interrupted = true
                                }
                            }
                        } finally {
                            if (interrupted) {
                                // Re-sets the interrupt status swallowed by the retry loop so
                                // later code on this thread still sees it.
                                Thread.currentThread().interrupt()
                            }
                        }
                    }
                } catch (e: ExecutionException) {
                    // Rethrows the worker's own failure instead of the ExecutionException wrapper.
                    throw e.cause!!
                }
                // When not yet done, suspends until the future's listener resumes the
                // continuation; cancelling the coroutine cancels the future without interrupting
                // it.
                return suspendCancellableCoroutine { continuation ->
                    future.addListener(ToContinuation(future, continuation), DirectExecutor.INSTANCE)
                    continuation.invokeOnCancellation { future.cancel(false) }
                }
            }
        }
    }

    private suspend fun runMutex(scope: CoroutineScope, value: Any?) : Any? {
        return (block as Context).run {
            RecorderLifecycle.lifecycle.withLock {
                // Setup.reset runs while holding the lifecycle lock and inside NonCancellable, so
                // cancelling the caller cannot stop the reset partway through.
                withContext(NonCancellable) { Setup.reset(this@run) }
            }
        }
    }

    private suspend fun runPreview(scope: CoroutineScope, value: Any?) : Any? {
        (block as AnswerController).playPreview(scope)
        return Unit
    }

    private suspend fun runBringIntoView(scope: CoroutineScope, value: Any?) : Any? {
        // With a null action nothing is done and Unit is returned.
        if (action != null) {
            // Wait for the next frame so the chip is laid out
            withFrameNanos { }
            // Any throwable from bringIntoView is swallowed, so this routine always returns Unit
            // once the frame has passed.
            try {
                (block as BringIntoViewRequesterImpl).bringIntoView(null)
            } catch (_: Throwable) {
            }
        }
        return Unit
    }
}
