package com.lormevan.jemrec.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

// Start of a drag: reports the time under the finger and remembers it as the dragged position.
internal class WaveformPointerLambda(
    private val dragged: ParcelableSnapshotMutableIntState,
    private val scope: PointerInputScope,
    private val rtl: Boolean,
    private val durationState: MutableState<Int>,
    private val dragState: MutableState<(Int) -> Unit>,
) : (Offset) -> Unit {
    override fun invoke(o: Offset) {
        val ms = timeAt(rtl, durationState, o.x, scope.size.width)
        // The callback runs before the store. dragged holds the time that release seeks to.
        dragState.value.invoke(ms)
        dragged.intValue = ms
    }
}
