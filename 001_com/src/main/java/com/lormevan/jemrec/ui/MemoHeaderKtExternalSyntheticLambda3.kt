/*
 * Supplies the body of a title or a multitrack word as content: Compose calls invoke with a
 * composer and changed flags. The text and color captured at construction are drawn only when
 * those flags call for it.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer

// Content of a title (kinds 0 and 1) or a multitrack word (kinds 2 and 3) with fixed flags.
class MemoHeaderKtExternalSyntheticLambda3(
    @JvmField val text: String,
    @JvmField val color: Long,
    @JvmField val kind: Byte
) : Function2<Any?, Any?, Any?> {

    /**
     * The low two bits of the flags equal 2 when the inputs are unchanged; in that case, if the
     * composer allows skipping, the group is skipped instead of drawn again.
     */
    override fun invoke(o: Any?, o1: Any?): Any? {
        when (kind.toInt()) {
            0 -> {
                val composer = o as GapComposer
                val intValue = o1 as Int
                if (composer.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                    // Kinds 0 and 2 pass the pair 384 and 0 to their targets, and kinds 1 and 3
                    // pass the pair 0 and 4; the final argument is false in every kind.
                    HapticsKt.MemoTitle_3IgeMak(384, 0, color, composer, text, false)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            1 -> {
                val composer = o as GapComposer
                val intValue = o1 as Int
                if (composer.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                    HapticsKt.MemoTitle_3IgeMak(0, 4, color, composer, text, false)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            2 -> {
                val composer = o as GapComposer
                val intValue = o1 as Int
                if (composer.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                    AvatarsKt.MultiWord_3IgeMak(384, 0, color, composer, text, false)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                val composer = o as GapComposer
                val intValue = o1 as Int
                if (composer.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                    AvatarsKt.MultiWord_3IgeMak(0, 4, color, composer, text, false)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
