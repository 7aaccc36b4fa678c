/*
 * Holds the arguments of one composable call so Compose can run it again later with a composer and
 * adjusted flags. Each constructor fixes the kind and decides which of the two generic slots
 * carries which argument. invoke then casts those slots back according to the kind.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import com.lormevan.jemrec.ui.theme.MemoColors

// Restarts MemoMark (kind 0) or RowHead (kind 1) with the captured arguments.
class MemoHeaderKtExternalSyntheticLambda1 : Function2<Any?, Any?, Any?> {
    /**
     * Only the constructors set this: 0 for the MemoMark form and 1 for the RowHead form.
     */
    @JvmField val kind: Byte
    @JvmField val first: Any?
    @JvmField val modifier: Modifier
    @JvmField val size: Float
    @JvmField val second: Any?
    @JvmField val changed: Short
    @JvmField val defaults: Byte

    constructor(
        head: ComposableLambdaImpl,
        modifier: Modifier,
        size: Float,
        content: ComposableLambdaImpl,
        changed: Int,
        defaults: Int
    ) {
        kind = 1
        first = head
        this.modifier = modifier
        this.size = size
        second = content
        // The narrowing keeps only the low 16 bits of the changed flags and the low 8 bits of the
        // defaults mask.
        this.changed = changed.toShort()
        this.defaults = defaults.toByte()
    }

    override fun invoke(o: Any?, o1: Any?): Any? {
        when (kind.toInt()) {
            0 -> {
                val mark = first as HeaderMark
                val colors = second as MemoColors
                val composer = o as GapComposer
                // Sets the low bit of the stored flags before Updater adjusts them for the
                // restarted call; this is the same bit the content lambdas pass to shouldExecute.
                val updateChangedFlags = Updater.updateChangedFlags(changed.toInt() or 1)
                HapticsKt.MemoMark(mark, colors, modifier, size, composer, updateChangedFlags, defaults.toInt())
                return Unit
            }
            else -> {
                val head = first as ComposableLambdaImpl
                val content = second as ComposableLambdaImpl
                val composer = o as GapComposer
                val updateChangedFlags = Updater.updateChangedFlags(changed.toInt() or 1)
                RecordingRowsKt.RowHead_942rkJo(head, modifier, size, content, composer, updateChangedFlags, defaults.toInt())
                return Unit
            }
        }
    }

    /**
     * MemoMark form: the mark goes in first and the colors in second, which matches the casts in
     * kind 0.
     */
    constructor(mark: HeaderMark, colors: MemoColors, modifier: Modifier, size: Float, changed: Int, defaults: Int) {
        kind = 0
        first = mark
        second = colors
        this.modifier = modifier
        this.size = size
        this.changed = changed.toShort()
        this.defaults = defaults.toByte()
    }
}
