package com.lormevan.jemrec.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableFloatState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import kotlin.math.abs
import kotlin.math.max

/**
 * One animation frame of the playhead glide: follows the reported reading, runs ahead of it while
 * playback moves, and repaints the drawn playhead once it has moved by at least a pixel's worth.
 */
internal class WaveformFrameAdvance(
    private val glide: PlayheadGlide,
    private val durationMs: Int,
    private val widthPx: ParcelableSnapshotMutableIntState,
    private val drawn: ParcelableSnapshotMutableFloatState,
    private val readingState: MutableState<Int>,
    private val durationState: MutableState<Int>,
) : (Long) -> Unit {
    /**
     * Frame time arrives in nanoseconds and is turned into milliseconds, the unit of readings and
     * durations.
     */
    override fun invoke(p: Long) {
        val now = p / 1_000_000
        val reported = readingState.value
        // Long.MIN_VALUE marks the first frame since the loop started: anchor both clocks here so
        // the first step has a dt of zero.
        if (glide.frameAt == Long.MIN_VALUE) {
            glide.frameAt = now
            glide.lastAt = now
        }
        if (reported != glide.seen) {
            glide.seen = reported
            val sought = glide.sought
            // A reading counts once no seek is pending, it lands within 700 ms of the target, or
            // the budget of stale readings is used up.
            val settled = sought == -1 || abs(reported - sought) <= 700 ||
                glide.staleLeft <= 0
            if (settled) {
                glide.sought = -1
                glide.moving = reported > glide.last
                glide.last = reported
                glide.lastAt = now
            } else {
                // A reading far from a pending seek target is stale: skip a limited number of them.
                glide.staleLeft -= 1
            }
        }
        // The head runs ahead of the last reading by at most 600 ms, so a stalled reading stops
        // the glide instead of drifting on.
        val flowing = glide.moving && now - glide.lastAt <= 600
        val target = if (glide.moving) {
            (glide.last + minOf(now - glide.lastAt, 600)).toFloat()
        } else {
            glide.last.toFloat()
        }
        val gap = target - glide.head
        val dt = now - glide.frameAt
        glide.frameAt = now
        // Gaps of 1500 ms or more jump straight to the target rather than gliding.
        val seek = kotlin.math.abs(gap) >= 1500f
        // The head closes gap/250 per ms, plus real time while flowing; never backwards. Gap 500,
        // dt 16: 16 × (2 + 1) = 48 ms.
        glide.head = if (seek) target else glide.head + dt * (gap / 250f + (if (flowing) 1f else 0f)).coerceAtLeast(0f)
        glide.head = glide.head.coerceIn(0f, max(0, durationMs).toFloat())
        // Repaint only once the head has moved by the audio time one pixel spans.
        val perPixel = if (widthPx.intValue > 0) durationState.value.toFloat() / widthPx.intValue else 0f
        // Example: 60000 ms over 600 px gives 100 ms per pixel. With no width yet, perPixel is 0
        // and every change repaints.
        if (kotlin.math.abs(glide.head - drawn.floatValue) >= perPixel) drawn.floatValue = glide.head
    }
}
