/*
 * Replays a SettingsRow_rwpMyLU call with its twelve saved arguments and its two saved words of
 * change flags.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/** Restarts a settings row with the arguments it was first composed with. */
class SettingsRowContent(
    val title: String,
    val modifier: Modifier,
    val detail: String?,
    val icon: ImageVector?,
    val tint: Long,
    val highlight: Long,
    val labelColor: Long,
    val onClick: Function0<Unit>?,
    val enabled: Boolean,
    val mark: HeaderMark?,
    val leading: ComposableLambdaImpl?,
    val trailing: ComposableLambdaImpl?,
    val changed: Int,
    val changed1: Int,
    defaults: Int,
) : Function2<GapComposer, Int, Unit> {
    /**
     * The defaults mask is kept as a Short, so only its low 16 bits survive, which is enough for
     * twelve parameters.
     */
    val defaults: Short = defaults.toShort()

    override fun invoke(composer: GapComposer, changedFlags: Int) {
        // Only the first flags word gets the force bit; changed1, which covers the later
        // parameters, passes through updateChangedFlags without it, and changedFlags is not read.
        SettingsRow_rwpMyLU(
            this.title, this.modifier, this.detail, this.icon, this.tint, this.highlight, this.labelColor,
            this.onClick, this.enabled, this.mark, this.leading, this.trailing, composer,
            updateChangedFlags(this.changed or 1), updateChangedFlags(this.changed1), this.defaults.toInt(),
        )
    }
}
