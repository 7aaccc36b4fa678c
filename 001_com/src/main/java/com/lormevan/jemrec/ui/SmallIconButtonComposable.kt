/*
 * Replays one SmallIconButton call, with its captured click handler, size and content, against
 * whichever composer invokes it.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.unit.Dp

class SmallIconButtonComposable constructor(
    private val onClick: () -> Unit,
    private val size: Dp,
    private val content: ComposableLambdaImpl,
    private val changed: Int,
) : (GapComposer, Int) -> Unit {

    override fun invoke(composer: GapComposer, included: Int) {
        // Uses the top-level updateChangedFlags rather than Updater's, with the stored value's low
        // bit set, so 8 becomes 9.
        val changed = updateChangedFlags(changed or 0x1)
        SmallIconButton(
            onClick,
            size,
            content,
            composer,
            changed
        )
    }
}
