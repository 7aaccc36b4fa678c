/*
 * Replays a SettingsHeading_rAjV9yQ call with the title, alpha and flags it saved.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.updateChangedFlags

/** Restarts a settings heading with the arguments it was first composed with. */
class SettingsHeadingContent(
    val title: String,
    val alpha: Float,
    val changed: Int,
    defaults: Int,
) : Function2<GapComposer, Int, Unit> {
    /**
     * Only the low 8 bits of the defaults mask are kept.
     */
    val defaults: Byte = defaults.toByte()

    override fun invoke(composer: GapComposer, changedFlags: Int) {
        // OR-ing 1 into the saved flags forces the heading to recompose; changedFlags is not read.
        SettingsHeading_rAjV9yQ(
            this.title,
            this.alpha,
            composer,
            updateChangedFlags(this.changed or 1),
            this.defaults.toInt(),
        )
    }
}
