/*
 * Replays one PlayLength call, with its captured arguments, against whichever composer invokes it.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import com.lormevan.jemrec.recordings.Recording

class PlayLengthComposable constructor(
    private val recording: Recording,
    private val state: UiState,
    private val style: TextStyle,
    private val color1: Color,
    private val color2: Color,
    changed: Int,
    defaults: Int,
) : (GapComposer, Int) -> Unit {

    /**
     * Stored as a Byte and widened with and 0xFF at the call, so 0x80 reaches PlayLength as 128,
     * not -128.
     */
    private val defaultFlags: Byte = defaults.toByte()

    override fun invoke(composer: GapComposer, included: Int) {
        // Built from the constant 0x1, so PlayLength gets the same changed value on every
        // invocation.
        val changed = Updater.updateChangedFlags(0x1)
        PlayLength(
            recording,
            state,
            style,
            color1,
            color2,
            composer, changed,
            defaultFlags.toInt() and 0xFF
        )
    }
}
