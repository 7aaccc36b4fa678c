/*
 * Draws or restarts the header marks for a set of memo colors. Kind 0 is content that Compose may
 * skip when its inputs are unchanged. Kind 1 runs MemoMarks again after an invalidation.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import com.lormevan.jemrec.ui.theme.MemoColors

// Kind 0 shows the marks followed by every instruction; kind 1 restarts MemoMarks.
class MemoHeaderKtExternalSyntheticLambda5 : Function2<Any?, Any?, Any?> {
    /**
     * Fixed by the constructor: the two-argument constructor sets 0, and the one that takes
     * changed sets 1.
     */
    @JvmField val kind: Byte
    @JvmField val colors: MemoColors
    @JvmField val marks: Marks

    constructor(colors: MemoColors, marks: Marks) {
        kind = 0
        this.colors = colors
        this.marks = marks
    }

    override fun invoke(o: Any?, o1: Any?): Any? {
        when (kind.toInt()) {
            0 -> {
                val composer = o as GapComposer
                val intValue = o1 as Int
                if (composer.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                    HapticsKt.MemoMarks(colors, marks, composer, 0)
                    // The entries appear in declaration order, each in the idle color and without
                    // a tap handler.
                    for (instruction in Instruction.entries) {
                        HapticsKt.MemoSmall_3IgeMak(HapticsKt.memoWords(instruction), colors.idle, null, composer, 0, 4)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                val composer = o as GapComposer
                HapticsKt.MemoMarks(colors, marks, composer, Updater.updateChangedFlags(1))
                return Unit
            }
        }
    }

    /**
     * The changed argument is not stored; kind 1 passes flags built from 1 instead.
     */
    constructor(colors: MemoColors, marks: Marks, changed: Int) {
        kind = 1
        this.colors = colors
        this.marks = marks
    }
}
