/*
 * Runs one suspending job chosen by classId, casting the untyped firstLit, lit and captured fields
 * to whatever that branch needs. The jobs bring a chip into view, run a block after a job, show a
 * text menu or tooltip, feed a flow into produced state, or run a view-model action.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.text.contextmenu.modifier.TextContextMenuToolbarHandlerNode
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuProvider
import androidx.compose.material3.TooltipState
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.withFrameNanos
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first

@Suppress("UNCHECKED_CAST")
private class ListChipRowAction(private val classId: Int, private val firstLit: Any?, private val lit: Any?, private val captured: Any?) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (classId) {
            0 -> {
        // A null chip means there is nothing to show, so the branch ends without waiting for a
        // frame.
        if (firstLit as ListChip? == null) return
        // Wait for the next frame before bringing the chip into view
        withFrameNanos { }
        // A failure from bringIntoView is caught here, so it does not end the coroutine with an
        // error.
        try {
            (lit as BringIntoViewRequester).bringIntoView()
        } catch (_: Throwable) {}
    }
            1 -> {
        val job = firstLit as Job
        val block = lit as suspend CoroutineScope.() -> Unit
        // join returns once the job completes or is cancelled, so block starts only after that job
        // has finished, in this same scope.
        job.join()
        scope.block()
    }
            2 -> {
        val handler = firstLit as TextContextMenuToolbarHandlerNode
        val provider = lit as TextContextMenuProvider
        try {
            handler.onShow?.invoke()
            provider.showTextContextMenu(handler)
        } finally {
            handler.onHide?.invoke()
        }
    }
            3 -> {
        val shown = firstLit as MutableStateFlow<Boolean>
        val tooltip = lit as TooltipState
        try {
            shown.value = true
            tooltip.show(MutatePriority.PreventUserInput)
        } finally {
            // Collecting a state flow never completes, so while the tooltip is visible this waits
            // here until cancelled, dismissing the tooltip whenever shown turns false.
            if (tooltip.isVisible) shown.collectLatest { if (!it) tooltip.dismiss() }
        }
    }
            4 -> {
        val producer = scope as ProduceStateScope<Any?>
        val context = firstLit as CoroutineContext
        val flow = lit as Flow<Any?>
        // With no extra context the flow is collected directly; otherwise collection runs under
        // that context, and each value still goes into the produced state.
        if (context == EmptyCoroutineContext) {
            flow.collect { producer.value = it }
        } else {
            withContext(context) {
                flow.collect { producer.value = it }
            }
        }
    }
            // Does the same as branch 4, but takes the producer from lit and the context from
            // captured.
            5 -> {
        val context = captured as CoroutineContext
        val flow = firstLit as Flow<Any?>
        val producer = lit as ProduceStateScope<Any?>
        if (context == EmptyCoroutineContext) {
            flow.collect { producer.value = it }
        } else {
            withContext(context) {
                flow.collect { producer.value = it }
            }
        }
    }
            else -> {
        val viewModel = captured as MainViewModel
        val name = firstLit as String
        val block = lit as suspend () -> Unit
        // Suspends until the state flow holds a value that is not State.Active, then runs the
        // named action.
        viewModel._state.first { e -> e !is State.Active }
        viewModel.runAction(name, block)
    }
        }
    }
}
