/*
 * While playing, runs a new WaveformFrameAdvance on every animation frame, all of them sharing one
 * glide; the loop never exits on its own and ends only when its coroutine is cancelled.
 */
package com.lormevan.jemrec.ui

import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableFloatState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState

internal suspend fun waveformPlayheadLoop(
    playing: Boolean,
    glide: PlayheadGlide,
    durationMs: Int,
    widthPx: ParcelableSnapshotMutableIntState,
    drawn: ParcelableSnapshotMutableFloatState,
    readingState: MutableState<Int>,
    durationState: MutableState<Int>,
) {
    // When not playing it returns at once and leaves the glide untouched.
    if (!playing) return
    // Long.MIN_VALUE makes the first frame take its own time as frameAt and lastAt, so no elapsed
    // time carries over from before.
    glide.lastAt = Long.MIN_VALUE
    glide.frameAt = Long.MIN_VALUE
    glide.moving = false
    while (true) {
        withInfiniteAnimationFrameNanos(
            WaveformFrameAdvance(glide, durationMs, widthPx, drawn, readingState, durationState),
        )
    }
}
