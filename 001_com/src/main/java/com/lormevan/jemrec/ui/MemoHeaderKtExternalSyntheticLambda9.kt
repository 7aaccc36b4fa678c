/*
 * Keeps the text, color, flag and Compose flags of one MemoTitle or MultiWord call so that call
 * can be run again with a new composer.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater

// Restarts MemoTitle (kind 0) or MultiWord (any other kind) with the captured arguments.
class MemoHeaderKtExternalSyntheticLambda9(
    @JvmField val text: String,
    @JvmField val color: Long,
    @JvmField val flag: Boolean,
    changed: Int,
    defaults: Int,
    @JvmField val kind: Byte
) : Function2<Any?, Any?, Any?> {
    /**
     * These values are narrowed when stored, so only the low 16 bits of changed and the low 8 bits
     * of defaults reach the restarted call.
     */
    @JvmField val changed: Short = changed.toShort()
    @JvmField val defaults: Byte = defaults.toByte()

    override fun invoke(o: Any?, o1: Any?): Any? {
        when (kind.toInt()) {
            0 -> {
                val composer = o as GapComposer
                // The low bit is set before Updater adjusts the flags, and the defaults pass
                // through unchanged; kind 0 and every other kind differ only in which function
                // they call.
                HapticsKt.MemoTitle_3IgeMak(Updater.updateChangedFlags(changed.toInt() or 1), defaults.toInt(), color, composer, text, flag)
                return Unit
            }
            else -> {
                val composer = o as GapComposer
                AvatarsKt.MultiWord_3IgeMak(Updater.updateChangedFlags(changed.toInt() or 1), defaults.toInt(), color, composer, text, flag)
                return Unit
            }
        }
    }
}
