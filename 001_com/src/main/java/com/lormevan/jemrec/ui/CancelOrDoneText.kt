/*
 * Renders one Text label inside a RowScope that reads "Cancel" when cancel is true and "Done"
 * otherwise. Each call either emits that text through the given composer or skips to the end of
 * the group.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text_Nvy7gAk
import androidx.compose.runtime.GapComposer

import kotlin.jvm.functions.Function3

/**
 * Button label: "Cancel" while [cancel], otherwise "Done".
 */
class CancelOrDoneText(
    private val kind: Byte,
    private val cancel: Boolean,
) : Function3<RowScope, GapComposer, Int, Unit> {
    override fun invoke(scope: RowScope, composer: GapComposer, flags: Int) {
        when (kind.toInt()) {
            0 ->
                if (composer.shouldExecute((flags and 0x11) != 16, flags and 1)) {
                    Text_Nvy7gAk(if (cancel) "Cancel" else "Done", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 262142)
                } else {
                    composer.skipToGroupEnd()
                }
            else ->
                if (composer.shouldExecute((flags and 0x11) != 16, flags and 1)) {
                    Text_Nvy7gAk(if (cancel) "Cancel" else "Done", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 262142)
                } else {
                    composer.skipToGroupEnd()
                }
        }
    }
}
