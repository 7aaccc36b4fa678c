/*
 * Runs one of ten coroutine bodies, chosen by the kind byte, using two untyped slots, target and
 * block, that each body casts to the types it needs. invoke gets a fresh instance from create and
 * calls invokeSuspend on it. That starts the chosen body with the instance as its completion, so
 * the body's return resumes the instance at label 1 and is passed through. The bodies drain
 * mouse-wheel deltas, reset a press gesture, collect a stylus trigger, blink a cursor, mirror
 * state flows into a produced state, forward go-ahead messages to the recorder, record a take and
 * revive the recorder.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.lormevan.jemrec.ui

import android.util.Log
import androidx.compose.foundation.gestures.MouseWheelScrollingLogic
import androidx.compose.foundation.gestures.MouseWheelScrollingLogic.MouseWheelScrollDelta
import androidx.compose.foundation.gestures.PressGestureScopeImpl
import androidx.compose.foundation.text.input.internal.AndroidLegacyPlatformTextInputServiceAdapter
import androidx.compose.foundation.text.input.internal.CursorAnimationState
import androidx.compose.runtime.ExperimentalComposeApi
import androidx.compose.runtime.ProduceStateScopeImpl
import androidx.compose.runtime.monotonicFrameClock
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.platform.WeakCache
import androidx.compose.ui.unit.dp
import com.lormevan.jemrec.capture.CallTracker.Companion.GoAhead
import com.lormevan.jemrec.recorder.DaemonClient
import com.lormevan.jemrec.recorder.RecorderLifecycle
import com.lormevan.jemrec.recorder.Revive
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.BufferedChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.ReadonlyStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda

class ActionsRunLambda4(
    var target: Any?,
    val block: Any?,
    continuation: Continuation<Any?>?,
    val kind: Byte
) : SuspendLambda(2, continuation), Function2<Any?, Any?, Any?> {

    /**
     * Leaves target null; kind 7 builds through here and never reads target, while kinds 1 and 5
     * fill it afterwards.
     */
    constructor(block: Any?, continuation: Continuation<Any?>?, kind: Byte) : this(null, block, continuation, kind)

    // 0 before the body is started, 1 once it runs
    var label: Int = 0

    /**
     * Kinds 1 and 5 take the invoke argument as target, kind 7 discards both target and value, and
     * every other kind copies target. For example, invoke(scope, cont) on kind 1 yields a copy
     * whose target is scope, which runMouseWheel then casts to CoroutineScope.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val continuation = completion as Continuation<Any?>
        val created = when (kind.toInt()) {
            // these bodies take the invoking scope as their target
            1, 5 -> ActionsRunLambda4(block, continuation, kind).also { it.target = value }
            7 -> ActionsRunLambda4(block, continuation, kind)
            else -> ActionsRunLambda4(target, block, continuation, kind)
        }
        return created as Continuation<Unit>
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // The body always runs on the new instance, so this instance's label stays untouched and
        // it can be invoked again.
        val lambda = create(p1, p2 as Continuation<*>) as ActionsRunLambda4
        val result = lambda.invokeSuspend(Result.success(Unit))
        // the cursor blink never completes normally
        return if (kind.toInt() == 4) COROUTINE_SUSPENDED else result
    }

    private suspend fun runBlockSuspend() {
        val actions = target as Actions
        actions.free()
        val block = block as suspend () -> Unit
        block()
    }

    private suspend fun runMouseWheel() {
        val logic = block as MouseWheelScrollingLogic
        val coroutineScope = target as CoroutineScope

        try {
            // Stops once the scope is no longer active, or when receive throws because the channel
            // was closed or the job was cancelled.
            while (coroutineScope.coroutineContext.isActive) {
                val get = logic.channel.receive() as MouseWheelScrollDelta
                // Both sizes are recomputed for every delta, so a density change applies from the
                // next event onward.
                var densityPxFactor = with(logic.density) { 6.dp.toPx() }
                val lineHeight = with(logic.density) { 1.dp.toPx() }
                val scrollLogic = logic.scrollingLogic
                logic.dispatchMouseWheelScroll(scrollLogic, get, densityPxFactor, lineHeight)
            }
        } finally {
            // Runs on every exit, including cancellation, so the job field is cleared however the
            // loop ends.
            logic.receivingMouseWheelEventsJob = null
        }
    }

    private suspend fun runPressGesture() {
        val longPressOrDoubleTapCancellableJob = target as Job
        // The reset happens only after the long-press or double-tap job has completed, whether it
        // finished normally or was cancelled.
        longPressOrDoubleTapCancellableJob.join()
        val pressGestureScope = block as PressGestureScopeImpl
        pressGestureScope.reset()
    }

    @OptIn(ExperimentalComposeApi::class)
    private suspend fun runFrameThenCollect() {
        val coroutineContext = context
        val clock = coroutineContext.monotonicFrameClock

        // Waits for one frame before the trigger is read; a null trigger ends the body without
        // collecting anything.
        clock.withFrameMillis { }

        val adapter = target as AndroidLegacyPlatformTextInputServiceAdapter
        val flow = adapter.stylusHandwritingTrigger
        if (flow == null) return

        val weakCache = block as WeakCache<*, *>
        flow.collect {
            weakCache.createAndPut(it as Any?, false)
        }
    }

    private suspend fun runCursorBlink() {
        val cursorAnimationState = block as CursorAnimationState
        val job = target as Job?

        try {
            // The earlier blink job is cancelled and awaited first, so two loops never write
            // cursorAlpha at the same time.
            if (job != null) {
                job.cancel(null)
                job.join()
            }

            cursorAnimationState.cursorAlpha = 1.0f

            // Without animation the cursor stays fully visible until cancellation, when the
            // finally block hides it.
            if (!cursorAnimationState.animate) {
                awaitCancellation()
            }

            // Each cycle is 500 ms visible, then 500 ms hidden, giving a one-second blink period.
            while (true) {
                delay(500L)
                cursorAnimationState.cursorAlpha = 0.0f
                delay(500L)
                cursorAnimationState.cursorAlpha = 1.0f
            }
        } finally {
            cursorAnimationState.cursorAlpha = 0.0f
        }
    }

    private suspend fun runFlowCollect() {
        val produceStateScopeImpl = target as ProduceStateScopeImpl<Any?>
        val stateFlowImpl = block as ReadonlyStateFlow<*>
        stateFlowImpl.collect {
            produceStateScopeImpl.value = it
        }
    }

    /**
     * Same mirroring as runFlowCollect, but with the two slots swapped.
     */
    private suspend fun runFlowCollectSecond() {
        val produceStateScopeImpl = block as ProduceStateScopeImpl<Any?>
        val stateFlowImpl = target as ReadonlyStateFlow<*>
        stateFlowImpl.collect {
            produceStateScopeImpl.value = it
        }
    }

    private suspend fun runAnswering() {
        val channel = block as BufferedChannel<*>
        val iterator = channel.iterator()

        // Ends once the channel is closed and every queued go-ahead has been taken.
        while (iterator.hasNext()) {
            val goAhead = iterator.next() as GoAhead

            val context = goAhead.context
            val delayMs = goAhead.delayMs
            val rangAt = goAhead.rangAt

            // delay in ms followed by the time the call rang
            val payload = ByteBuffer.allocate(4 + 8)
                .putInt(delayMs)
                .putLong(rangAt)
                .array()

            // A null answer is logged as a refusal and does not stop the loop.
            val answer = DaemonClient.ask(context, 89.toByte(), payload, 1500) as String?
            Log.i("JemRec", "calltrack: answering machine go-ahead -> " + (answer ?: "the recorder did not take it"))
        }
    }

    private suspend fun runTake() {
        (target as AnswerController).recordTake(block!!)
    }

    private suspend fun runRevive() {
        val recorderAndSetup = target as RecorderAndSetup
        val starts = recorderAndSetup.starts
        val reviving = recorderAndSetup.reviving

        // Every exit path clears reviving and ends starts: the cancellation path does so and
        // rethrows, and other failures are logged and swallowed.
        try {
            val app = recorderAndSetup.app
            val request = block as Revive.Request
            RecorderLifecycle.revive(app, null, request)
            recorderAndSetup.reading.now()
        } catch (e: CancellationException) {
            reviving.set(false)
            starts.end()
            throw e
        } catch (e: Throwable) {
            // The nested finally still runs the cleanup even if logging itself throws.
            try {
                Log.w("JemRec", "reviving the recorder failed", e)
            } finally {
                reviving.set(false)
                starts.end()
            }
            return
        }

        reviving.set(false)
        starts.end()
    }

    // Starts the body picked by kind with this lambda as its completion; the body's result comes back as a resume.
    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Rethrows a failure that resumes this lambda, so an exception from the body propagates to
        // this lambda's completion.
        val value = result.getOrThrow()
        return when (label) {
            0 -> {
                label = 1
                val body: suspend () -> Any? = when (kind.toInt()) {
                    0 -> { { runBlockSuspend() } }
                    1 -> { { runMouseWheel() } }
                    2 -> { { runPressGesture() } }
                    3 -> { { runFrameThenCollect() } }
                    4 -> { { runCursorBlink() } }
                    5 -> { { runFlowCollect() } }
                    6 -> { { runFlowCollectSecond() } }
                    7 -> { { runAnswering() } }
                    8 -> { { runTake() } }
                    else -> { { runRevive() } }
                }
                // Returns COROUTINE_SUSPENDED if the body suspends; otherwise it returns the
                // body's value directly and label stays at 1.
                body.startCoroutineUninterceptedOrReturn(this)
            }
            1 -> value
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }
}
