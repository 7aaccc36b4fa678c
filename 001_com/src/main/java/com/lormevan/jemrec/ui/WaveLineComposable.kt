/*
 * Replays one WaveLine call, with its recording, state, model, three colours and content, against
 * whichever composer invokes it; the Int passed to invoke is not read.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.graphics.Color
import com.lormevan.jemrec.recordings.Recording

class WaveLineComposable constructor(
    private val recording: Recording,
    private val state: UiState,
    private val model: MainViewModel,
    private val color1: Color,
    private val color2: Color,
    private val color3: Color,
    private val content: ComposableLambdaImpl,
    changed: Int,
) : (GapComposer, Int) -> Unit {

    override fun invoke(composer: GapComposer, included: Int) {
        // The changed value comes from the constant 0x180001, not from the constructor, so it is
        // identical on every invocation.
        val changed = Updater.updateChangedFlags(0x180001)
        WaveLine(
            recording,
            state,
            model,
            color1,
            color2,
            color3,
            content,
            composer,
            changed
        )
    }
}
