/*
 * Replays a SwitchRow_Ccamzx0 call with its nine saved arguments when the restart runs.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.graphics.vector.ImageVector

/** Restarts a switch row with the arguments it was first composed with. */
class SwitchRowContent(
    val label: String,
    val enabled: Boolean,
    val onCheckedChange: Function1<Boolean, Unit>,
    val subtitle: String?,
    val icon: ImageVector?,
    val color: Long,
    val highlighted: Boolean,
    val mark: HeaderMark?,
    val trailing: ComposableLambdaImpl?,
    val changed: Int,
    defaults: Int,
) : Function2<GapComposer, Int, Unit> {
    /**
     * Only the low 16 bits of the defaults mask are kept, enough for nine parameters.
     */
    val defaults: Short = defaults.toShort()

    override fun invoke(composer: GapComposer, changedFlags: Int) {
        // OR-ing 1 into the saved flags forces the row to recompose; changedFlags is not read.
        SwitchRow_Ccamzx0(
            this.label, this.enabled, this.onCheckedChange, this.subtitle, this.icon, this.color,
            this.highlighted, this.mark, this.trailing, composer, updateChangedFlags(this.changed or 1),
            this.defaults.toInt(),
        )
    }
}
