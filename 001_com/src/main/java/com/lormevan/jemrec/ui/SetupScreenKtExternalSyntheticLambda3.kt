/*
 * Draws the label of a two-button choice. Kind 0 shows Leave it for option 0 and Keep it paired
 * otherwise. Any other kind shows Keep it for option 0 and Hide it otherwise. The row scope is not
 * used.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.GapComposer

class SetupScreenKtExternalSyntheticLambda3(
    val option: Int,
    val kind: Byte,
) : Function3<RowScope, GapComposer, Int, Unit> {

    override fun invoke(scope: RowScope, composer: GapComposer, changed: Int) {
        when (kind.toInt()) {
            0 -> {
                // When shouldExecute declines, skipToGroupEnd keeps the label composed earlier.
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    SettingsListKt.ButtonLabel(if (option == 0) "Leave it" else "Keep it paired", composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    SettingsListKt.ButtonLabel(if (option == 0) "Keep it" else "Hide it", composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
