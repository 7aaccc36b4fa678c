/*
 * Re-invokes DayHeading with the captured day, number and enabled values when the composer
 * restarts this scope.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.updateChangedFlags

class HomeScreenLambda69(
    val day: Day,
    val number: Int,
    val enabled: Boolean,
    changed: Int,
    defaults: Int
) : (Any?, Any?) -> Any? {
    val changed: Short = changed.toShort()
    val defaults: Byte = defaults.toByte()

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as GapComposer
        // Setting bit 0 forces DayHeading to recompose rather than skip; changed is stored as a
        // Short and defaults as a Byte, so larger values lose their high bits.
        val flags = updateChangedFlags(changed.toInt() or 1)
        DayHeading(
            day,
            number,
            enabled,
            composer,
            flags,
            defaults.toInt()
        )
        return Unit
    }
}
