/*
 * Composes a Text reading "Cancel" when cancel is set and "Done" otherwise, for use inside a row;
 * both values of variant run the same code.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text_Nvy7gAk
import androidx.compose.runtime.GapComposer

/** Button label reading "Cancel" or "Done". */
class DoneCancelLabel(
    val variant: Byte,
    val cancel: Boolean,
) : Function3<RowScope, GapComposer, Int, Unit> {
    override fun invoke(scope: RowScope, composer: GapComposer, changed: Int) {
        when (this.variant.toInt()) {
            0 -> {
                // The text runs when bit 0 forces it or when the flags do not mark the call as
                // skippable; otherwise the group is skipped and the earlier text stays.
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // Only the string is passed; the trailing mask leaves every later parameter at
                    // its default.
                    Text_Nvy7gAk(
                        if (this.cancel) "Cancel" else "Done",
                        null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null,
                        composer,
                        0,
                        0,
                        262142,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }

            else -> {
                // Same check and text as the branch for variant 0.
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    Text_Nvy7gAk(
                        if (this.cancel) "Cancel" else "Done",
                        null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null,
                        composer,
                        0,
                        0,
                        262142,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
