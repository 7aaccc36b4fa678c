/*
 * Re-invokes PauseGlyph with the captured color, modifier and fraction whenever Compose recomposes
 * this scope. The flags passed to invoke are ignored in favour of the stored changed value.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

class HomeScreenLambda28(
    val color: Long,
    val modifier: Modifier,
    val fraction: Float,
    val changed: Int,
) : (GapComposer, Int) -> Unit {

    override fun invoke(composer: GapComposer, changedFlags: Int) {
        // changed or 1 sets the lowest bit. For example, a stored 6 becomes 7 before it is passed
        // to updateChangedFlags.
        val updateChangedFlags = Updater.updateChangedFlags(changed or 1)
        PauseGlyph_DxzAY5Q(color, modifier, fraction, composer, updateChangedFlags)
    }
}
