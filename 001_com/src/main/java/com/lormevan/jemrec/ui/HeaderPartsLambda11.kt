/*
 * The constructor picks a composable content block or a list-saving function, sets the kind byte,
 * and invoke casts block back to the matching type. The saving path calls the stored function,
 * checks each non-null element against the holder's registry and returns a copy.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.saveable.SaveableHolder

/**
 * Kind 0 restarts [PanelMiddle]; kind 1 saves a list, rejecting items the
 * registry cannot save.
 */
class HeaderPartsLambda11 private constructor(
    private val kind: Byte,
    private val block: Function2<*, *, *>,
) : (Any?, Any?) -> Any? {

    /**
     * changed is not stored, so kind 0 always passes updateChangedFlags(7) to PanelMiddle.
     */
    constructor(changed: Int, content: (GapComposer, Int) -> Unit) : this(0.toByte(), content)

    constructor(save: (SaveableHolder, Any?) -> List<*>) : this(1.toByte(), save)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(first: Any?, second: Any?): Any? {
        when (kind.toInt()) {
            0 -> {
                val composer = first as GapComposer
                second as Int
                PanelMiddle(block as (GapComposer, Int) -> Unit, composer, Updater.updateChangedFlags(7))
                return Unit
            }

            else -> {
                val holder = first as SaveableHolder
                val list = (block as (SaveableHolder, Any?) -> List<*>)(holder, second)
                val size = list.size
                for (i in 0 until size) {
                    val item = list[i]
                    if (item != null) {
                        val registry = holder.registry
                        // A null registry skips the check, so every item passes, and null items
                        // are never checked.
                        if (registry != null && !registry.canBeSaved(item)) {
                            throw IllegalArgumentException("item at index $i can't be saved: $item")
                        }
                    }
                }
                // An empty list becomes null rather than an empty copy.
                return if (list.isNotEmpty()) ArrayList(list) else null
            }
        }
    }
}
