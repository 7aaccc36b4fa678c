/*
 * Holds every argument of one WaveformScrubber call and replays that call with the Composer it is
 * given.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** Restarts [WaveformScrubber] with the captured arguments when its scope recomposes. */
internal class WaveformScrubberContent(
    private val bars: List<Float>,
    private val durationMs: Int,
    private val seekMs: Int,
    private val onSeek: (Int) -> Unit,
    private val onSeekFinished: (Int) -> Unit,
    private val cursor: Color,
    private val played: Color,
    private val unplayed: Color,
    private val rtl: Boolean,
    private val modifier: Modifier,
    private val changed: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, ignored: Int) {
        // The captured flags, with their lowest bit set, pass through updateChangedFlags; the Int
        // passed by the caller is ignored.
        val mask = updateChangedFlags(changed or 1)
        WaveformScrubber(bars, durationMs, seekMs, onSeek, onSeekFinished, cursor, played, unplayed, rtl, modifier, composer, mask)
    }
}
