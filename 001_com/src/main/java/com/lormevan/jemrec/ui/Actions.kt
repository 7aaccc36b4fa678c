package com.lormevan.jemrec.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs the buttons' actions one at a time, showing [UiState.busy] while one runs. What happens to
 * an action asked for meanwhile is its [Action.whenBusy]; one that outlives the screen runs on
 * [outliving] rather than the screen's [scope].
 */
class Actions(
    private val scope: CoroutineScope,
    val log: ActionLog,
    val state: MutableStateFlow<UiState>,
    private val outliving: CoroutineScope,
) {
    private val running = Mutex()

    fun run(action: Action, block: suspend () -> Unit): Job? {
        val on = if (action.outlivesTheScreen) outliving else scope
        return when (action.whenBusy) {
            WhenBusy.BYPASSES -> on.launch { block() }
            WhenBusy.DROPPED ->
                if (!running.tryLock()) {
                    log.say("did not ${action.label}: something else is under way")
                    null
                } else {
                    on.launch { busyWhile(action.label, block) }
                        .also { job -> job.invokeOnCompletion { running.unlock() } }
                }
            WhenBusy.QUEUED -> on.launch { holdingBusy(action.label, block) }
            WhenBusy.WAITS -> on.launch {
                free()
                holdingBusy(action.label, block)
            }
        }
    }

    /** Returns once no action runs. */
    suspend fun free() {
        state.first { !it.busy }
    }

    /** Runs [block] as the one action under way, busy until it ends. */
    suspend fun holdingBusy(label: String, block: suspend () -> Unit) {
        running.withLock {
            busyWhile(label, block)
        }
    }

    private suspend fun busyWhile(label: String, block: suspend () -> Unit) {
        state.update { it.copy(busy = true) }
        try {
            block()
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (t: Throwable) {
            log.say("$label failed: ${t.message}")
        } finally {
            state.update { it.copy(busy = false) }
        }
    }

    companion object {
        /**
         * One line of what the device reads, for diagnostics: given the context, [read] runs and
         * [line] words it; the result is the change that keeps that line in the state, under the
         * words before its colon, and has [fill] put the value read where the screens read it.
         */
        fun <T> run(
            read: suspend (Context) -> T,
            fill: (UiState, T) -> UiState = { state, _ -> state },
            line: (T) -> String,
        ): suspend (Context) -> (UiState) -> UiState =
            { context ->
                val value = read(context)
                val text = line(value)
                val key = text.substringBefore(':')
                ({ state: UiState -> fill(state, value).copy(deviceReadings = state.deviceReadings + (key to text)) })
            }
    }
}
