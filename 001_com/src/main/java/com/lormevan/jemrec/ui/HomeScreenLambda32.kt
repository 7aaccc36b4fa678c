/*
 * Wraps a captured content block for one of several container composables, chosen by classId. Each
 * container is called with fixed changed flags. Selector 1 instead runs the content itself inside
 * FlowRowScopeInstance, and skips to the group end when the composer reports that execution is not
 * needed.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.FlowRowScopeInstance
import androidx.compose.foundation.lazy.layout.LazySaveableStateHolderProvider
import androidx.compose.material3.AlertDialogFlowRow_ixp7dh8
import androidx.compose.material3.DragHandleWithTooltip
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl

class HomeScreenLambda32(
    val content: ComposableLambdaImpl,
    flags: Int,
    val classId: Byte,
) : (GapComposer, Int) -> Unit {

    /**
     * The one-argument form always builds selector 1 with flags set to 0.
     */
    constructor(content: ComposableLambdaImpl) : this(content, 0, 1)

    override fun invoke(composer: GapComposer, changed: Int) {
        when (classId.toInt()) {
        0 ->
            YieldingRow_kHDZbjc(content, composer, Updater.updateChangedFlags(55))

        // Runs the captured block with the flow-row scope.
        1 -> {
            // The first argument is bit 0 of changed, and the second is whether the low two bits
            // differ from 2. For example, changed 2 gives false for the second argument, so the
            // composer may skip the body.
            if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                content.invoke(FlowRowScopeInstance, composer, 6)
            } else {
                // Skipping jumps the composer past this group, so the content is not run on that
                // pass.
                composer.skipToGroupEnd()
            }
        }

        // Passes the content to LazySaveableStateHolderProvider with flags built from 7.
        2 -> LazySaveableStateHolderProvider(content, composer, Updater.updateChangedFlags(7))

        3 -> AlertDialogFlowRow_ixp7dh8(content, composer, Updater.updateChangedFlags(439))

        4 -> DragHandleWithTooltip(content, composer, Updater.updateChangedFlags(55))

        else -> GroupGround(content, composer, Updater.updateChangedFlags(7))
        }
        Unit
    }
}
