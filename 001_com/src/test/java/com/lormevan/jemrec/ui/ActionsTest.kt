/*
 * Actions runs tapped actions against UiState's busy flag. While one action runs, a CHECK_SETUP
 * tap is dropped and logged, a DELETE_FOR_GOOD waits, and a COPY_REPORT runs at once. A second tap
 * is dropped even when the first action has not begun yet.
 */
package com.lormevan.jemrec.ui

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

class ActionsTest {
    private val state = MutableStateFlow(UiState())
    private val log = ActionLog(state)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The first scope launches the taps, and the second test swaps it for a single-thread
     * executor's scope to hold them back.
     */
    private val actions = Actions(scope, log, state, scope)

    @Test
    fun whileOneRunsADroppedOneIsSaidAndNotRunAQueuedOneWaitsAndABypassingOneRuns() = runBlocking {
        val release = CompletableDeferred<Unit>()
        val order = mutableListOf<String>()
        actions.run(Action.START_FRESH) {
            order += "first"
            release.await()
        }
        // The test waits for busy to be set before tapping again, so the later taps meet a running
        // action.
        withTimeout(5000) { state.first { it.busy } }

        // A null return means the tap was dropped; the log must then say "did not check setup".
        assertNull(actions.run(Action.CHECK_SETUP) { order += "dropped" })
        assertTrue(state.value.log.contains("did not check setup"))

        val queued = actions.run(Action.DELETE_FOR_GOOD) { order += "queued" }!!
        val bypassing = actions.run(Action.COPY_REPORT) { order += "bypassing" }!!
        withTimeout(5000) { bypassing.join() }
        // The bypassing action has finished while the first still holds busy.
        assertEquals(listOf("first", "bypassing"), order.toList())
        assertTrue(state.value.busy)

        release.complete(Unit)
        withTimeout(5000) { queued.join() }
        assertEquals(listOf("first", "bypassing", "queued"), order.toList())
        // busy clears only after the queued action has also run.
        withTimeout(5000) { state.first { !it.busy } }
        assertFalse(order.contains("dropped"))
    }

    @Test
    fun aSecondTapBeforeTheFirstActionBeginsIsDropped() = runBlocking {
        // The screen's thread is busy, so neither tap's action has begun when the second comes.
        val screen = Executors.newSingleThreadExecutor()
        val busy = CountDownLatch(1)
        // The executor's only thread blocks on the latch, so neither launched action can start.
        screen.execute { busy.await() }
        val tapped = Actions(CoroutineScope(screen.asCoroutineDispatcher()), log, state, scope)
        var runs = 0
        val first = tapped.run(Action.CHECK_SETUP) { runs++ }
        // The second tap is refused before either action starts, so the drop is decided at the
        // moment of the tap.
        assertNull(tapped.run(Action.CHECK_SETUP) { runs++ })
        busy.countDown()
        withTimeout(5000) { first!!.join() }
        assertEquals(1, runs)
        screen.shutdown()
    }
}
