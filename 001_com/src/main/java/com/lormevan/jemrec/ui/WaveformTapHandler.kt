/*
 * Each tap converts its x to a time with timeAt, using the current duration, the layout width and
 * the direction, and seeks there at once through goTo.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// A tap on the waveform seeks to the time under the finger.
internal class WaveformTapHandler(
    private val rtl: Boolean,
    private val durationState: MutableState<Int>,
    private val glide: PlayheadGlide,
    private val drawn: ParcelableSnapshotMutableFloatState,
    private val seekState: MutableState<(Int) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only onTap is given, so a tap seeks as soon as it completes, without waiting to see
        // whether it becomes a double tap.
        detectTapGestures(onTap = { offset ->
            goTo(timeAt(rtl, durationState, offset.x, size.width), seekState, drawn, glide)
        })
    }
}
