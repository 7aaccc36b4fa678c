/*
 * Each drag position goes through timeAt, then to the current dragState callback and into dragged,
 * so dragged holds the latest scrub time. Release seeks to that time with goTo and then reports
 * -1. Cancel only reports -1, leaving playback where it was. Callbacks are read from their states
 * at call time, so a replaced lambda takes effect during a gesture.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableFloatState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Horizontal drags scrub the waveform; on release the scrub seeks to the last dragged position.
internal class WaveformDragHandler(
    private val dragged: ParcelableSnapshotMutableIntState,
    private val rtl: Boolean,
    private val durationState: MutableState<Int>,
    private val dragState: MutableState<(Int) -> Unit>,
    private val glide: PlayheadGlide,
    private val drawn: ParcelableSnapshotMutableFloatState,
    private val seekState: MutableState<(Int) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Drag start uses the same conversion as each move, so a drag that never moves still
        // leaves dragged at the touched time.
        val provideValue = WaveformPointerLambda(dragged, this, rtl, durationState, dragState)
        // -1 tells the drag callback that no drag is in progress any more.
        val onRelease = {
            goTo(dragged.intValue, seekState, drawn, glide)
            dragState.value.invoke(-1)
        }
        val onCancel = {
            dragState.value.invoke(-1)
        }
        detectHorizontalDragGestures(
            onDragStart = provideValue,
            onDragEnd = onRelease,
            onDragCancel = onCancel,
            onHorizontalDrag = { change, _ ->
                val ms = timeAt(rtl, durationState, change.position.x, size.width)
                dragState.value.invoke(ms)
                dragged.intValue = ms
            },
        )
    }
}
