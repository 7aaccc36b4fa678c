/*
 * Composes LookSwitch with a stored checked and enabled pair, in one of two modes chosen by the
 * constructor used.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.updateChangedFlags

/** Shows [LookSwitch], either restarting it or as composable content. */
class LookSwitchContent : Function2<GapComposer, Int, Unit> {
    /**
     * 0 for restart and 1 for content, set only by the constructor.
     */
    val variant: Byte
    val checked: Boolean
    val enabled: Boolean

    /** Restarts [LookSwitch]; [tag] only tells this constructor from the content one. */
    constructor(tag: Int, checked: Boolean, enabled: Boolean) : super() {
        this.variant = 0
        this.checked = checked
        this.enabled = enabled
    }

    /**
     * Content mode: LookSwitch is composed only when the caller's flags require it.
     */
    constructor(checked: Boolean, enabled: Boolean) : super() {
        this.variant = 1
        this.checked = checked
        this.enabled = enabled
    }

    override fun invoke(composer: GapComposer, changed: Int) {
        when (this.variant.toInt()) {
            0 -> {
                // The restart passes a forced changed value, so LookSwitch recomposes whatever
                // state it stored.
                LookSwitch(
                    this.checked, this.enabled, composer,
                    updateChangedFlags(1),
                )
            }

            else -> {
                // Otherwise the group is skipped and the previous switch remains.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    LookSwitch(this.checked, this.enabled, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
