/*
 * Holds the arguments of one TipCard call so that call can be replayed later. Each invoke calls
 * TipCard again with the same text, modifier, dismiss handler and defaults mask, forcing bit 0 of
 * changed.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

/** Restarts [TipCard] with the arguments it was first called with. */
class TipCardLambda1(
    @JvmField
    val text: String,
    @JvmField
    val modifier: Modifier,
    @JvmField
    val onDismiss: (() -> Unit)?,
    @JvmField
    val changed: Int,
    defaults: Int,
) : Function2<Any?, Any?, Any?> {
    @JvmField
    val defaults: Byte = defaults.toByte()

    override operator fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as GapComposer
        // OR-ing in 1 sets the force bit before the flags are updated; for example, changed=6
        // becomes 7.
        val updateChangedFlags = Updater.updateChangedFlags(changed or 1)
        TipCard(text, modifier, onDismiss, composer, updateChangedFlags, defaults.toInt())
        return Unit
    }
}
