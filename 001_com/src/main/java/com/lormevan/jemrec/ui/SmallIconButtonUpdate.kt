/*
 * Re-invokes SmallIconButton with the click handler, size and icon content captured at
 * construction when this scope is invoked again, ignoring the changed argument.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.unit.Dp

class SmallIconButtonUpdate(
    val onClick: () -> Unit,
    val size: Dp,
    val icon: ComposableLambdaImpl,
    val changedFlags: Int,
) : Function2<GapComposer, Int, Unit> {
    override fun invoke(
        composer: GapComposer,
        changed: Int,
    ) {
        // changedFlags gains bit 0 before updateChangedFlags; for example, 2 becomes 3.
        SmallIconButton(
          onClick,
          size,
          icon,
          composer,
          updateChangedFlags(changedFlags or 1),
        )
    }
}
